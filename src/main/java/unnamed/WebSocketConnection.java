package unnamed;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.Socket;

/** One upgraded WebSocket connection of the relay; frames are written under lock. */
public final class WebSocketConnection {
    public final Socket socket;
    public final BufferedInputStream input;
    public final OutputStream output;
    public final Object lock = new Object();
    public volatile boolean closed;
    public volatile boolean ready;

    public WebSocketConnection(Socket socket, BufferedInputStream input, OutputStream output) {
        this.socket = socket;
        this.input = input;
        this.output = output;
    }

    /** Marks the connection closed and closes its socket; any failure is dropped. */
    public void close() {
        closed = true;
        try {
            socket.close();
        } catch (Throwable ignored) {
        }
    }
}
