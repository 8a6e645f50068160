/*
 * Builds two lookup maps, one by class and one by name, as fresh HashMap copies of the maps held
 * in a ChannelObject's first and second fields.
 */
package unnamed;

import java.util.HashMap;

public final class CodecRegistry {

    public final HashMap codecsByClass;

    public final HashMap codecsByName;

    public CodecRegistry(ChannelObject source) {
        this.codecsByClass = new HashMap((HashMap) source.first);
        this.codecsByName = new HashMap((HashMap) source.second);
    }
}
