/*
 * Contract for writing a field's long or object value, returning a ValueWriter so calls can be
 * chained.
 */
package unnamed;

import java.io.IOException;

public interface ValueWriter {
    ValueWriter add(FieldKey field, long value) throws IOException;

    ValueWriter add(FieldKey field, Object value) throws IOException;
}
