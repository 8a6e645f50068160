package unnamed;

import java.io.IOException;

public final class LogRequestEncoder implements ValueEncoder {
    public static final LogRequestEncoder INSTANCE = new LogRequestEncoder();
    public static final FieldKey LOG_REQUEST_KEY = FieldKey.of("logRequest");

    @Override
    public final void encode(Object obj, Object writer) throws IOException {
        LogBatch batch = (LogBatch) obj;
        ((ValueWriter) writer).add(LOG_REQUEST_KEY, ((LogBatchImpl) batch).requests);
    }
}
