// Stand-in for the app's stealth relay server: a ws/wss endpoint on 127.0.0.1 that checks the peer's credentials, reads a VLESS UDP request and relays length-prefixed records to its target over UDP.
package standin;

import static java.nio.charset.StandardCharsets.US_ASCII;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

public final class RelayServer {
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private final ServerSocket server;
    private final boolean secure;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Set<Closeable> open = ConcurrentHashMap.newKeySet();

    /** Listens on a free port; tls null serves plain ws, otherwise wss with that context. */
    public RelayServer(SSLContext tls) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        secure = tls != null;
        server = secure ? tls.getServerSocketFactory().createServerSocket(0, 50, loopback) : new ServerSocket(0, 50, loopback);
        daemon(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    open.add(client);
                    daemon(() -> serve(client));
                }
            } catch (IOException closed) {
            }
        });
    }

    public int port() {
        return server.getLocalPort();
    }

    public String url() {
        return (secure ? "wss" : "ws") + "://127.0.0.1:" + port() + "/relay";
    }

    public void allow(String peerId, String token) {
        tokens.put(peerId, token);
    }

    /** Closes the listening socket and every client and UDP socket, which ends their threads. */
    public void close() {
        quiet(server);
        for (Closeable c : open) quiet(c);
    }

    private void serve(Socket socket) {
        DatagramSocket udp = null;
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            String token = tokens.get(String.valueOf(headers.get("x-nexus-peer")));
            if (token == null || !token.equals(headers.get("x-nexus-auth"))) {
                out.write(("HTTP/1.1 " + (token == null ? "401 Unauthorized" : "403 Forbidden") + "\r\nConnection: close\r\n\r\n").getBytes(US_ASCII));
                out.flush();
                return;
            }
            byte[] digest = MessageDigest.getInstance("SHA-1").digest((headers.get("sec-websocket-key") + GUID).getBytes(US_ASCII));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                    + Base64.getEncoder().encodeToString(digest) + "\r\n\r\n").getBytes(US_ASCII));
            out.flush();
            // The first binary frame is the VLESS request: version, uuid, addons, command, port, address.
            int[] opcode = new int[1];
            ByteBuffer request = ByteBuffer.wrap(readFrame(in, opcode));
            request.position(17);
            request.position(18 + (request.get() & 255));
            if (opcode[0] != 2 || request.get() != 2) throw new IOException("not a VLESS UDP request");
            int port = request.getShort() & 0xffff;
            int type = request.get();
            byte[] address = new byte[type == 1 ? 4 : type == 3 ? 16 : request.get() & 255];
            request.get(address);
            InetAddress host = type == 2 ? InetAddress.getByName(new String(address, US_ASCII)) : InetAddress.getByAddress(address);
            DatagramSocket target = udp = new DatagramSocket();
            open.add(target);
            target.connect(new InetSocketAddress(host, port));
            sendFrame(out, 2, new byte[]{0, 0}, 2);
            daemon(() -> {
                byte[] buffer = new byte[65537];
                DatagramPacket packet = new DatagramPacket(buffer, 2, buffer.length - 2);
                try {
                    while (true) {
                        packet.setLength(buffer.length - 2);
                        target.receive(packet);
                        buffer[0] = (byte) (packet.getLength() >>> 8);
                        buffer[1] = (byte) packet.getLength();
                        sendFrame(out, 2, buffer, packet.getLength() + 2);
                    }
                } catch (IOException closed) {
                    quiet(socket);
                }
            });
            // Records may span frames: pending keeps the bytes of an unfinished one.
            byte[] pending = Arrays.copyOfRange(request.array(), request.position(), request.limit());
            while (true) {
                int at = 0;
                while (at + 2 <= pending.length) {
                    int length = (pending[at] & 255) << 8 | pending[at + 1] & 255;
                    if (at + 2 + length > pending.length) break;
                    target.send(new DatagramPacket(pending, at + 2, length));
                    at += 2 + length;
                }
                pending = Arrays.copyOfRange(pending, at, pending.length);
                byte[] payload = readFrame(in, opcode);
                if (opcode[0] == 8) {
                    sendFrame(out, 8, payload, payload.length);
                    return;
                } else if (opcode[0] == 9) {
                    sendFrame(out, 10, payload, payload.length);
                } else if (opcode[0] == 0 || opcode[0] == 2) {
                    pending = ByteBuffer.allocate(pending.length + payload.length).put(pending).put(payload).array();
                }
            }
        } catch (Exception dropped) {
            // A closed socket or a malformed request ends this client.
        } finally {
            if (udp != null) {
                open.remove(udp);
                udp.close();
            }
            open.remove(socket);
        }
    }

    /** Reads one frame, unmasking it if masked; 126 and 127 take 2- and 8-byte lengths. */
    private static byte[] readFrame(InputStream in, int[] opcode) throws IOException {
        int first = readByte(in);
        int second = readByte(in);
        opcode[0] = first & 15;
        long length = second & 127;
        int extra = length == 126 ? 2 : length == 127 ? 8 : 0;
        if (extra > 0) length = 0;
        for (int i = 0; i < extra; i++) length = length << 8 | readByte(in);
        if (length < 0 || length > (1 << 24)) throw new IOException("frame too large: " + length);
        byte[] mask = (second & 128) != 0 ? in.readNBytes(4) : null;
        byte[] payload = in.readNBytes((int) length);
        if (payload.length < length || (mask != null && mask.length < 4)) throw new EOFException();
        for (int i = 0; mask != null && i < payload.length; i++) payload[i] ^= mask[i & 3];
        return payload;
    }

    /** Writes one unmasked frame with FIN set, as a server must. */
    private static void sendFrame(OutputStream out, int opcode, byte[] payload, int length) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(10).put((byte) (128 | opcode));
        if (length < 126) header.put((byte) length);
        else if (length < 65536) header.put((byte) 126).putShort((short) length);
        else header.put((byte) 127).putLong(length);
        synchronized (out) {
            out.write(header.array(), 0, header.position());
            out.write(payload, 0, length);
            out.flush();
        }
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) throw new EOFException();
        return b;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b = readByte(in); b != '\n'; b = readByte(in)) {
            if (b != '\r') line.append((char) b);
        }
        return line.toString();
    }

    private static void daemon(Runnable body) {
        Thread thread = new Thread(body, "relay-standin");
        thread.setDaemon(true);
        thread.start();
    }

    private static void quiet(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
