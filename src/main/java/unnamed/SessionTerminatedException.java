package unnamed;

import java.io.IOException;

/** The relay server ended the session (HTTP 401 or 403 on the upgrade). */
public final class SessionTerminatedException extends IOException {
    public SessionTerminatedException(String message) {
        super(message);
    }
}
