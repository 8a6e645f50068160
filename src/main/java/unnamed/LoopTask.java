package unnamed;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;

/**
 * The relay's loops: mode 0 reads WireGuard's datagrams from the loopback socket, mode 1 sends
 * them to the server, mode 2 keeps the WebSocket connection and reads from it. Mode 3 makes the
 * first frame: the VLESS request header for UDP to the relay's target.
 */
public final class LoopTask implements Runnable, Function0<Object> {
    private static final int CONNECT_TIMEOUT_MILLIS = 10000;
    private static final long RECONNECT_DELAY_MILLIS = 1000;

    private final StealthWsRelay relay;
    private final int mode;

    public LoopTask(StealthWsRelay relay, int mode) {
        this.relay = relay;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                udpLoop();
                return;
            case 1:
                txLoop();
                return;
            default:
                rxLoop();
        }
    }

    /** Remembers the sender as peerAddress and queues each payload; a full queue drops it. */
    private void udpLoop() {
        byte[] buffer = new byte[65535];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (!relay.closed.get()) {
            try {
                packet.setLength(buffer.length);
                relay.udpSocket.receive(packet);
                relay.peerAddress = packet.getSocketAddress();
                byte[] payload = new byte[packet.getLength()];
                System.arraycopy(buffer, packet.getOffset(), payload, 0, payload.length);
                relay.packetQueue.offer(payload);
            } catch (Throwable t) {
                if (relay.closed.get()) return;
            }
        }
    }

    /** Sends each queued datagram as a record: a 2-byte big-endian length, then its bytes. */
    private void txLoop() {
        try {
            while (!relay.closed.get()) {
                byte[] payload = (byte[]) relay.packetQueue.poll(1, TimeUnit.SECONDS);
                if (payload == null) continue;
                WebSocketConnection connection = relay.connection;
                while (connection == null || !connection.ready || connection.closed) {
                    if (relay.closed.get()) return;
                    Thread.sleep(20);
                    connection = relay.connection;
                }
                byte[] record = ByteBuffer.allocate(payload.length + 2)
                        .putShort((short) payload.length).put(payload).array();
                try {
                    StealthWsRelay.sendFrame(connection, 2, record, record.length);
                } catch (Throwable t) {
                    // The rx loop notices the broken connection and reconnects.
                }
            }
        } catch (InterruptedException e) {
            // close() interrupts the loop.
        }
    }

    /**
     * Connects, publishes the connection and opens readyLatch, then reads until the connection
     * drops, and reconnects until the relay is closed. A server that ends the session stops it.
     */
    private void rxLoop() {
        while (!relay.closed.get()) {
            WebSocketConnection connection = null;
            try {
                connection = relay.connect(CONNECT_TIMEOUT_MILLIS);
                relay.connection = connection;
                relay.readyLatch.countDown();
                relay.readLoop(connection);
            } catch (SessionTerminatedException e) {
                boolean wasReady = relay.readyLatch.getCount() == 0;
                relay.failureReason = e.getMessage();
                relay.close();
                if (wasReady && relay.listener != null) relay.listener.onSessionTerminated(e.getMessage());
                return;
            } catch (Throwable t) {
                // A dropped or refused connection is tried again below.
            }
            if (connection != null) connection.close();
            if (relay.connection == connection) relay.connection = null;
            try {
                Thread.sleep(RECONNECT_DELAY_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The VLESS request header: version, uuid, no addons, command UDP, port, address. */
    @Override
    public Object invoke() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        UUID uuid = UUID.fromString(relay.vlessUuid);
        out.write(0);
        out.writeBytes(ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).array());
        out.write(0);
        out.write(2);
        out.write((relay.targetPort >>> 8) & 255);
        out.write(relay.targetPort & 255);
        String host = relay.targetHost;
        if (host.matches("\\d{1,3}(\\.\\d{1,3}){3}") || host.contains(":")) {
            byte[] address;
            try {
                address = InetAddress.getByName(host).getAddress();
            } catch (Exception e) {
                throw new IllegalArgumentException("Geçersiz hedef adresi: " + host, e);
            }
            out.write(address.length == 4 ? 1 : 3);
            out.writeBytes(address);
        } else {
            byte[] name = host.getBytes(StandardCharsets.US_ASCII);
            out.write(2);
            out.write(name.length);
            out.writeBytes(name);
        }
        return out.toByteArray();
    }
}
