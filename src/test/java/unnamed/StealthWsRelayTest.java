/*
 * Tests StealthWsRelay. It takes datagrams on a local UDP socket, carries them over a ws or wss
 * connection to RelayServer, and the relay forwards them to a UDP target and back. relayTls builds
 * a TLS context from a bundled self-signed PKCS12 keystore and installs it as the JVM default. The
 * tests cover echo round trips over both schemes, start failing with the server's reason for bad
 * credentials, a timeout against a server that never answers, and close stopping all three relay
 * threads quickly.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import standin.RelayServer;

@RunWith(RobolectricTestRunner.class)
public class StealthWsRelayTest {
    /**
     * Password of the bundled PKCS12 keystore and of its key.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();

    /**
     * The server's TLS context from the test keystore (a self-signed certificate for 127.0.0.1).
     * Also makes the relay's client trust it: SSLSocketFactory.getDefault() follows the default
     * SSLContext.
     */
    public static SSLContext relayTls() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = StealthWsRelayTest.class.getResourceAsStream("/relay-127.0.0.1.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore serves as the trust store, so the self-signed certificate is trusted.
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // The default stays set for the rest of the JVM, including later tests.
        SSLContext.setDefault(tls);
        return tls;
    }

    private static InetAddress loopback() throws Exception {
        return InetAddress.getByName("127.0.0.1");
    }

    /** A UDP target on 127.0.0.1 that sends every datagram back to its sender. */
    private static DatagramSocket echoTarget() throws Exception {
        // Port 0 binds to a free ephemeral port.
        DatagramSocket echo = new DatagramSocket(0, loopback());
        Thread thread = new Thread(() -> {
            DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
            try {
                while (true) {
                    // receive shrinks the packet length to the last datagram's size, so it is
                    // reset each time; otherwise a longer datagram would be cut short.
                    packet.setLength(65535);
                    echo.receive(packet);
                    // Sends the same packet back; receive has filled in the sender's address and
                    // port.
                    echo.send(packet);
                }
            } catch (Exception closed) {
            }
        });
        // A daemon thread does not keep the JVM alive after the test.
        thread.setDaemon(true);
        thread.start();
        return echo;
    }

    /** Datagrams of 1 to 20000 bytes (short and 16-bit frame lengths) come back through the relay. */
    private static void echoesThrough(SSLContext tls) throws Exception {
        RelayServer server = new RelayServer(tls);
        server.allow("peer-1", "token-1");
        try (DatagramSocket echo = echoTarget(); DatagramSocket app = new DatagramSocket(0, loopback())) {
            StealthWsRelay relay = new StealthWsRelay(server.url(), UUID.randomUUID().toString(), "peer-1", "token-1", "127.0.0.1", echo.getLocalPort(), null);
            StealthWsRelay.start(relay);
            app.setSoTimeout(5000);
            for (int size : new int[]{1, 100, 1400, 20000}) {
                byte[] sent = new byte[size];
                // Seeding Random with the size makes each payload the same on every run.
                new Random(size).nextBytes(sent);
                // The app sends to the relay's local UDP socket, as WireGuard would.
                app.send(new DatagramPacket(sent, size, loopback(), relay.udpSocket.getLocalPort()));
                DatagramPacket back = new DatagramPacket(new byte[65535], 65535);
                app.receive(back);
                // Only the received length is compared, since the buffer holds 65535 bytes.
                assertArrayEquals(sent, Arrays.copyOf(back.getData(), back.getLength()));
            }
            relay.close();
        } finally {
            server.close();
        }
    }

    @Test
    public void datagramsComeBackOverWs() throws Exception {
        echoesThrough(null);
    }

    @Test
    public void datagramsComeBackOverWss() throws Exception {
        echoesThrough(relayTls());
    }

    @Test
    public void rejectedCredentialsEndStartWithTheServersReason() throws Exception {
        RelayServer server = new RelayServer(null);
        server.allow("peer-1", "token-1");
        List<String> told = new ArrayList<>();
        try {
            StealthWsRelay wrongToken = new StealthWsRelay(server.url(), UUID.randomUUID().toString(), "peer-1", "bad", "127.0.0.1", 9, told::add);
            // A wrong token and an unknown peer get different reasons from the server, and each
            // reason becomes the IllegalStateException's message.
            Exception e = assertThrows(IllegalStateException.class, () -> StealthWsRelay.start(wrongToken));
            assertEquals("Bağlantınız yönetici tarafından sonlandırıldı.", e.getMessage());
            StealthWsRelay unknownPeer = new StealthWsRelay(server.url(), UUID.randomUUID().toString(), "peer-2", "token-1", "127.0.0.1", 9, told::add);
            e = assertThrows(IllegalStateException.class, () -> StealthWsRelay.start(unknownPeer));
            assertEquals("Bağlantınız hesap sahibi tarafından kesildi.", e.getMessage());
            // Never ready before, so the listener is not told: start's caller reports it.
            assertTrue(told.isEmpty());
            // A failed start leaves the relay closed.
            assertTrue(wrongToken.closed.get() && unknownPeer.closed.get());
        } finally {
            server.close();
        }
    }

    @Test
    public void aServerThatNeverAnswersTimesOut() throws Exception {
        // The kernel's backlog completes the TCP handshake; nothing is ever read or written.
        try (ServerSocket silent = new ServerSocket(0, 50, loopback())) {
            StealthWsRelay relay = new StealthWsRelay("ws://127.0.0.1:" + silent.getLocalPort() + "/relay", UUID.randomUUID().toString(), "peer-1", "token-1", "127.0.0.1", 9, null);
            Exception e = assertThrows(IllegalStateException.class, () -> StealthWsRelay.start(relay));
            assertEquals("Stealth TLS sunucusuna zaman aşımı nedeniyle bağlanılamadı.", e.getMessage());
            assertTrue(relay.closed.get());
            // The first attempt timed out after its request was sent; its socket was closed then.
            try (Socket first = silent.accept()) {
                first.setSoTimeout(2000);
                // ISO-8859-1 maps each byte to one character, so the request line can be read as
                // is.
                assertTrue(new String(first.getInputStream().readAllBytes(), "ISO-8859-1").startsWith("GET /relay "));
            }
        }
    }

    @Test
    public void closeIsPromptAndRepeatable() throws Exception {
        RelayServer server = new RelayServer(relayTls());
        server.allow("peer-1", "token-1");
        try {
            StealthWsRelay relay = new StealthWsRelay(server.url(), UUID.randomUUID().toString(), "peer-1", "token-1", "127.0.0.1", 9, null);
            StealthWsRelay.start(relay);
            // The threads are captured before close, so they can be checked afterwards.
            Thread[] threads = {relay.udpThread, relay.txThread, relay.rxThread};
            long began = System.nanoTime();
            relay.close();
            relay.close();
            // Both close calls together must take under one second.
            assertTrue(System.nanoTime() - began < 1_000_000_000L);
            for (Thread thread : threads) {
                // Each thread gets up to 2 s to finish; its name identifies it if it is still
                // alive.
                thread.join(2000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        } finally {
            server.close();
        }
    }
}
