/*
 * Relays UDP datagrams between a loopback socket and a remote server over a WebSocket, using TLS
 * for wss or https URLs. start launches three LoopTask threads (modes 0, 1 and 2) and waits on
 * readyLatch until a connection is ready or failureReason is set. connect performs the HTTP
 * upgrade and sends a first binary frame. readLoop decodes server frames into length-prefixed
 * records and sends each record as a datagram to peerAddress. sendFrame writes masked client
 * frames under the connection's lock. close can be called any number of times and tears down the
 * sockets and threads.
 */
package unnamed;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Stealth modunda WireGuard UDP paketlerini TLS WebSocket bağlantısı üzerinden taşıyan relay.
 */
public final class StealthWsRelay {

    public static final byte[] EMPTY_BYTES = new byte[0];

    public final String url;
    public final String vlessUuid;
    public final String peerId;
    public final String authToken;
    public final String targetHost;
    public final int targetPort;
    public final SessionTerminatedListener listener;
    /**
     * Switches from false to true only once, inside close. readLoop checks it on every frame, so
     * reading stops after close.
     */
    public final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * close also counts this down, so a start call that is waiting returns at once instead of
     * sitting out the full timeout.
     */
    public final CountDownLatch readyLatch = new CountDownLatch(1);
    /**
     * Holds at most 1024 entries. close clears it, so anything still queued is dropped when the
     * relay shuts down.
     */
    public final ArrayBlockingQueue packetQueue = new ArrayBlockingQueue<>(1024);
    /**
     * getValue() supplies the payload that connect sends as the first binary frame after the
     * handshake. The supplier is a LoopTask built with mode 3.
     */
    public final Lazy firstFrame = LazyKt.lazy(new LoopTask(this, 3));
    public final SecureRandom random = new SecureRandom();

    public final DatagramSocket udpSocket;

    /**
     * Volatile because it is read and written from several threads. close nulls it before closing
     * the old connection, so later readers never see one that is being torn down.
     */
    public volatile WebSocketConnection connection;
    /**
     * Destination for inbound datagrams. While it is null, readLoop still parses records but drops
     * them.
     */
    public volatile SocketAddress peerAddress;
    /**
     * Checked by start after readyLatch opens. A non-null value makes start close the relay and
     * report this text.
     */
    public volatile String failureReason;

    public ManagedThread udpThread;
    public ManagedThread rxThread;
    public ManagedThread txThread;

    /**
     * Creates the UDP socket before assigning any field, so a failed address lookup or bind throws
     * out of the constructor. Both socket buffers are 4 MiB so bursts do not overflow.
     */
    public StealthWsRelay(String url, String vlessUuid, String peerId, String authToken, String targetHost, int targetPort, SessionTerminatedListener listener) throws SocketException, UnknownHostException {
        DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        s.setReceiveBufferSize(4194304);
        s.setSendBufferSize(4194304);
        this.url = url;
        this.vlessUuid = vlessUuid;
        this.peerId = peerId;
        this.authToken = authToken;
        this.targetHost = targetHost;
        this.targetPort = targetPort;
        this.listener = listener;
        this.udpSocket = s;
    }

    /**
     * Starts the threads in the order udp, tx, rx, then blocks for up to 11500 ms. Whether it
     * times out or finds a failure reason, start closes the relay and reports through
     * an IllegalStateException with the reason.
     */
    public static void start(StealthWsRelay relay) throws InterruptedException {
        relay.udpThread = ThreadFactoryUtils.startThread("ns-stealth-udp", new LoopTask(relay, 0));
        relay.txThread = ThreadFactoryUtils.startThread("ns-stealth-tx", new LoopTask(relay, 1));
        relay.rxThread = ThreadFactoryUtils.startThread("ns-stealth-rx", new LoopTask(relay, 2));
        if (!relay.readyLatch.await(11500L, TimeUnit.MILLISECONDS)) {
            relay.close();
            throw new IllegalStateException("Stealth TLS sunucusuna zaman aşımı nedeniyle bağlanılamadı.");
        }
        String reason = relay.failureReason;
        if (reason != null) {
            relay.close();
            throw new IllegalStateException(reason);
        }
    }

    /**
     * compareAndSet lets only the first call do the teardown. The latch is released first to free
     * a waiting start. Closing the connection and then the UDP socket unblocks threads stuck in
     * I/O before they are interrupted. The socket close and each interrupt sit in their own try
     * block, so a throw in one does not skip the steps after it.
     */
    public final void close() {
        if (this.closed.compareAndSet(false, true)) {
            this.readyLatch.countDown();
            WebSocketConnection tmp = connection;
            connection = null;
            WebSocketConnection webSocketConnection = tmp;
            if (webSocketConnection != null) {
                webSocketConnection.close();
            }
            try {
                this.udpSocket.close();
            } catch (Throwable ignored) {
            }
            try {
                Thread rxThread = this.rxThread;
                if (rxThread != null) {
                    rxThread.interrupt();
                }
            } catch (Throwable ignored) {
            }
            try {
                Thread txThread = this.txThread;
                if (txThread != null) {
                    txThread.interrupt();
                }
            } catch (Throwable ignored) {
            }
            try {
                Thread udpThread = this.udpThread;
                if (udpThread != null) {
                    udpThread.interrupt();
                }
            } catch (Throwable ignored) {
            }
            this.rxThread = null;
            this.txThread = null;
            this.udpThread = null;
            this.packetQueue.clear();
        }
    }

    /**
     * Opens TCP, then TLS for wss or https, and sends the upgrade request carrying the peer id and
     * auth headers. It reads the response header, checks for status 101 and the accept key, clears
     * the read timeout, sends the first frame and only then sets ready. 401 and 403 throw
     * SessionTerminatedException. Other rejections throw IllegalStateException.
     */
    public final WebSocketConnection connect(int timeoutMillis) throws IOException, URISyntaxException, NoSuchAlgorithmException {
        SocketFactory sslSocketFactory;
        URI uri = new URI(this.url);
        String rawScheme = uri.getScheme();
        if (rawScheme == null) {
            throw new IllegalArgumentException("Geçersiz WebSocket URL: " + this.url);
        }
        Locale locale = Locale.US;
        String scheme = rawScheme.toLowerCase(locale);
        String host = uri.getHost();
        if (host == null) {
            throw new IllegalArgumentException("WebSocket host eksik: " + this.url);
        }
        boolean secure = scheme.equals("wss") || scheme.equals("https");
        int defaultPort = secure ? 443 : 80;
        int port = uri.getPort() > 0 ? uri.getPort() : defaultPort;
        String path = uri.getRawPath();
        if (path == null || path.length() <= 0) {
            path = "/";
        }
        String query = uri.getRawQuery();
        String requestPath = path + (query != null ? "?" + query : "");
        String hostHeader;
        if (uri.getPort() <= 0 || uri.getPort() == defaultPort) {
            hostHeader = host;
        } else {
            hostHeader = host + ":" + uri.getPort();
        }
        Socket socket = new Socket();
        // Whatever fails from here on, the socket is closed before the failure is passed on.
        try {
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            socket.setReceiveBufferSize(2097152);
            socket.setSendBufferSize(2097152);
            try {
                // A failure to set the traffic class is swallowed so the connection still goes ahead.
                socket.setTrafficClass((int) 16);
            } catch (Throwable ignored) {
            }
            // This timeout bounds both the TCP connect and each handshake read. It is set back to 0
            // once the upgrade succeeds, so an idle read loop does not time out.
            socket.setSoTimeout(timeoutMillis);
            socket.connect(new InetSocketAddress(host, port), timeoutMillis);

            if (secure) {
                sslSocketFactory = SSLSocketFactory.getDefault();
                // autoClose is true, so closing the TLS socket also closes the TCP socket under it.
                // Options are set again on the wrapping socket.
                Socket wrappedSocket = ((SSLSocketFactory) sslSocketFactory).createSocket(socket, host, port, true);
                SSLSocket tlssocket = (SSLSocket) wrappedSocket;
                socket = tlssocket;
                socket.setTcpNoDelay(true);
                socket.setKeepAlive(true);
                socket.setReceiveBufferSize(2097152);
                socket.setSendBufferSize(2097152);
                socket.setSoTimeout(timeoutMillis);
                SSLParameters sslParameters = tlssocket.getSSLParameters();
                // HTTPS endpoint identification makes the handshake check the certificate against
                // host. The explicit HostnameVerifier check then closes the socket and throws if the
                // session does not match host.
                sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                tlssocket.setSSLParameters(sslParameters);
                tlssocket.startHandshake();
                HostnameVerifier v = HttpsURLConnection.getDefaultHostnameVerifier();
                if (!v.verify(host, tlssocket.getSession())) {
                    socket.close();
                    throw new SSLPeerUnverifiedException("TLS sertifika doğrulaması başarısız (" + host + ")");
                }
            }
            InputStream inputStream = socket.getInputStream();
            BufferedInputStream input = new BufferedInputStream(inputStream, 131072);
            BufferedOutputStream output = new BufferedOutputStream(socket.getOutputStream(), 65536);
            // The Sec-WebSocket-Key is 16 random bytes, Base64-encoded without line breaks (flag 2).
            // The same string is used later to compute the expected accept value.
            byte[] keyBytes = new byte[16];
            this.random.nextBytes(keyBytes);
            String websocketKey = Base64.encodeToString(keyBytes, 2);
            StringBuilder sb = new StringBuilder();
            sb.append("GET ").append(requestPath).append(" HTTP/1.1\r\n").append("Host: ").append(hostHeader).append("\r\n").append("Upgrade: websocket\r\n").append("Connection: Upgrade\r\n").append("Sec-WebSocket-Key: ").append(websocketKey).append("\r\n").append("Sec-WebSocket-Version: 13\r\n").append("X-Nexus-Peer: ").append(this.peerId).append("\r\n").append("X-Nexus-Auth: ").append(this.authToken).append("\r\n").append("\r\n");
            String request = sb.toString();
            byte[] requestBytes = request.getBytes(Charsets.UTF_8);
            output.write(requestBytes);
            output.flush();
            // state counts how much of "\r\n\r\n" has been matched: 0 means none, 1 means "\r", 2
            // means "\r\n" and 3 means "\r\n\r". A "\n" seen in state 3 ends the header. A "\r" seen
            // in state 1 stays in state 1, so "\r\r\n" still counts as a line end.
            int state = 0;
            int headerLimit = 16384;
            ByteArrayOutputStream headerBytes = new ByteArrayOutputStream(1024);
            // Reads one byte at a time from the buffered stream, so frame bytes that arrive with the
            // header stay in input for the read loop. The header may be at most 16384 bytes.
            while (headerBytes.size() < headerLimit) {
                int b = input.read();
                if (b >= 0) {
                    headerBytes.write(b);
                    switch (state) {
                        case 0:
                            if (b == 13) {
                                state = 1;
                            }
                            break;
                        case 1:
                            if (b == 10) {
                                state = 2;
                            } else if (b == 13) {
                                state = 1;
                            } else {
                                state = 0;
                            }
                            break;
                        case 2:
                            if (b == 13) {
                                state = 3;
                            } else {
                                state = 0;
                            }
                            break;
                        case 3:
                            if (b == 10) {
                                // ISO-8859-1 maps every byte to one char, so the header becomes text
                                // without decoding errors before it is split into lines.
                                String responseText = headerBytes.toString("ISO-8859-1");
                                String[] delimiters = {"\r\n"};
                                String delimiter = delimiters[0];
                                List lines;
                                if (delimiter.length() <= 0) {
                                    // Boş ayırıcıda satırlar aralık dizisi üzerinden toplanır
                                    List delimiterList = Arrays.asList(delimiters);
                                    MappedSequence ranges = new MappedSequence(responseText, new DelimiterMatcher(2, delimiterList), 0);
                                    SequenceView rangeView = new SequenceView(ranges);
                                    ArrayList parts = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(rangeView, 10));
                                    Iterator rangeIterator = rangeView.iterator();
                                    while (true) {
                                        SequenceViewIterator viewIterator = (SequenceViewIterator) rangeIterator;
                                        if (!viewIterator.hasNext()) {
                                            break;
                                        }
                                        IndexSpan range = (IndexSpan) viewIterator.next();
                                        parts.add(responseText.subSequence(range.first, range.last + 1).toString());
                                    }
                                    lines = parts;
                                } else {
                                    lines = StringsKt.split(responseText, delimiters, false, 0);
                                }
                                // The first line is the status line, and its second space-separated
                                // token is the code. For example, "HTTP/1.1 101 Switching Protocols"
                                // yields 101.
                                String statusLine = (String) (lines.isEmpty() ? null : lines.get(0));
                                if (statusLine == null) {
                                    throw new EOFException("Boş HTTP yanıtı");
                                }
                                List statusParts = StringsKt.split(statusLine, new char[]{' '}, false, 0);
                                String statusCode = (String) (1 < statusParts.size() ? statusParts.get(1) : null);
                                Integer parsedStatus = statusCode != null ? StringsKt.toIntOrNull(statusCode) : null;
                                if (parsedStatus == null) {
                                    throw new IllegalStateException("Geçersiz HTTP durum satırı: " + statusLine);
                                }
                                int intValue = parsedStatus.intValue();
                                // Any status other than 101 closes the socket. 401 and 403 throw with
                                // different messages.
                                if (intValue != 101) {
                                    if (intValue == 401) {
                                        socket.close();
                                        throw new SessionTerminatedException("Bağlantınız hesap sahibi tarafından kesildi.");
                                    }
                                    if (intValue == 403) {
                                        socket.close();
                                        throw new SessionTerminatedException("Bağlantınız yönetici tarafından sonlandırıldı.");
                                    }
                                    socket.close();
                                    throw new IllegalStateException("WebSocket el sıkışması reddedildi (HTTP " + intValue + ")");
                                }
                                // The expected value is Base64 of SHA-1 over the key followed by the
                                // fixed WebSocket GUID, as RFC 6455 defines it.
                                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                                String concat = websocketKey + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
                                byte[] bytes = concat.getBytes(Charsets.UTF_8);
                                byte[] digestBytes = digest.digest(bytes);
                                String expectedAccept = Base64.encodeToString(digestBytes, 2);
                                // Copies every line except the status line into drop, so the header
                                // search starts at the first header line.
                                int size = lines.size() - 1;
                                Iterable drop;
                                if (size <= 0) {
                                    drop = CollectionsKt.emptyList();
                                } else if (size == 1) {
                                    drop = CollectionsKt.listOf(CollectionsKt.last(lines));
                                } else {
                                    ArrayList list = new ArrayList<>(size);
                                    if (lines instanceof RandomAccess) {
                                        int lineCount = lines.size();
                                        for (int index = 1; index < lineCount; index++) {
                                            list.add(lines.get(index));
                                        }
                                    } else {
                                        Iterator listIterator = lines.listIterator(1);
                                        while (listIterator.hasNext()) {
                                            list.add(listIterator.next());
                                        }
                                    }
                                    drop = list;
                                }
                                // Takes the first line that starts with "Sec-WebSocket-Accept:". The
                                // value is the text after the first colon, with surrounding whitespace
                                // trimmed.
                                Object acceptLine = null;
                                Iterator it = drop.iterator();
                                while (it.hasNext()) {
                                    Object next = it.next();
                                    if (StringsKt.startsWith((String) next, "Sec-WebSocket-Accept:", true)) {
                                        acceptLine = next;
                                        break;
                                    }
                                }
                                String headerLine = (String) acceptLine;
                                String accept = headerLine != null ? StringsKt.trim(StringsKt.substringAfter(headerLine, ':', headerLine)).toString() : null;
                                // A missing accept header is tolerated. Only a header whose value
                                // differs from the expected one rejects the connection.
                                if (accept != null && !accept.equals(expectedAccept)) {
                                    socket.close();
                                    throw new IllegalStateException("Geçersiz Sec-WebSocket-Accept başlığı");
                                }
                                socket.setSoTimeout(0);
                                // Reuses the same buffered input, so bytes already read ahead are not
                                // lost.
                                WebSocketConnection connection = new WebSocketConnection(socket, input, Objects.requireNonNull(socket.getOutputStream()));
                                // The first binary frame carries the payload of firstFrame. ready is
                                // set only after that frame has been written.
                                byte[] hello = (byte[]) this.firstFrame.getValue();
                                sendFrame(connection, 2, hello, hello.length);
                                connection.ready = true;
                                return connection;
                            }
                            if (b == 13) {
                                state = 1;
                            } else {
                                state = 0;
                            }
                            break;
                    }
                } else {
                    // End of stream before the blank line that ends the header throws instead of
                    // returning a partial response.
                    throw new EOFException("HTTP yanıtı tamamlanmadan bağlantı kapandı");
                }
            }
            throw new IllegalStateException("HTTP yanıt başlığı çok büyük");
        } catch (Throwable t) {
            socket.close();
            throw t;
        }
    }

    /**
     * Reads frames until the relay or the connection is closed, the stream ends, or a close frame
     * arrives. Control frames are handled at once: a ping gets a pong with the same payload.
     * Binary and continuation payloads are appended to frameBuffer and split into datagrams. Other
     * opcodes are skipped. A length over 4 MiB throws.
     */
    public final void readLoop(WebSocketConnection connection) throws IOException {
        BufferedInputStream bufferedinputstream = connection.input;
        byte[] frameBuffer = new byte[131072];
        byte[] controlPayload = new byte[125];
        byte[] maskBytes = new byte[4];
        byte[] lengthExtension = new byte[8];
        DatagramPacket outboundPacket = new DatagramPacket(new byte[0], 0);
        int pendingLength = 0;
        int firstFrameLength = -1;
        int preambleConsumed = 0;
        while (true) {
            if (this.closed.get()) {
                break;
            }
            if (connection.closed) {
                break;
            }
            int nextInt = bufferedinputstream.read();
            if (nextInt < 0) {
                break;
            }
            int firstByte = nextInt;
            int nextInt2 = bufferedinputstream.read();
            if (nextInt2 < 0) {
                break;
            }
            // The FIN bit is ignored. Fragments are joined just by appending their payloads to the
            // pending bytes.
            int opcode = firstByte & 15;
            boolean masked = (nextInt2 & 128) != 0;
            long rawPayloadLength = (long) (nextInt2 & 127);
            // A 7-bit length of 126 means the next 2 bytes hold the length in big-endian order, so
            // 0x01 0x00 gives 256. A length of 127 means the next 8 bytes hold it.
            if (rawPayloadLength != 126) {
                if (rawPayloadLength == 127) {
                    readFully(bufferedinputstream, lengthExtension, 0, 8);
                    rawPayloadLength = 0;
                    for (int byteIndex = 0; byteIndex < 8; byteIndex++) {
                        rawPayloadLength = (rawPayloadLength << 8) | ((long) (lengthExtension[byteIndex] & 255));
                    }
                }
            } else {
                readFully(bufferedinputstream, lengthExtension, 0, 2);
                rawPayloadLength = (long) (((lengthExtension[0] & 255) << 8) | (lengthExtension[1] & 255));
            }
            // An 8-byte length with its top bit set becomes negative and is rejected along with
            // anything over 4194304.
            if (!(rawPayloadLength < 0 || rawPayloadLength > ((long) 4194304))) {
                int payloadLength2 = (int) rawPayloadLength;
                if (masked) {
                    readFully(bufferedinputstream, maskBytes, 0, 4);
                }
                // Opcode bit 3 marks a control frame (opcodes 8 to 15). The RFC limits their
                // payload to 125 bytes, which controlPayload holds.
                if ((firstByte & 8) != 0) {
                    if (payloadLength2 <= 125) {
                        if (payloadLength2 > 0) {
                            readFully(bufferedinputstream, controlPayload, 0, payloadLength2);
                            if (masked) {
                                for (int index = 0; index < payloadLength2; index++) {
                                    controlPayload[index] ^= maskBytes[index & 3] & 255;
                                }
                            }
                        }
                        if (opcode == 8) {
                            break;
                        } else if (opcode == 9) {
                            // The pong echoes the ping payload. A zero-length ping gets a
                            // zero-length pong.
                            sendFrame(connection, 10, controlPayload, RangesKt.coerceIn(payloadLength2, 0, 125));
                        }
                    } else {
                        throw new IllegalStateException("Kontrol çerçevesi 125 bayttan büyük");
                    }
                } else if (opcode == 2 || opcode == 0) {
                    // Grows the buffer to the larger of double its size and the needed size plus
                    // 16 KiB. For example, capacity 131072 with 130000 pending and a 5000-byte
                    // payload gives max(262144, 151384) = 262144.
                    if (pendingLength + payloadLength2 > frameBuffer.length) {
                        frameBuffer = Arrays.copyOf(frameBuffer, Math.max(frameBuffer.length * 2, pendingLength + payloadLength2 + 16384));
                    }
                    if (payloadLength2 > 0) {
                        readFully(bufferedinputstream, frameBuffer, pendingLength, payloadLength2);
                        if (masked) {
                            for (int index2 = 0; index2 < payloadLength2; index2++) {
                                frameBuffer[pendingLength + index2] = (byte) ((frameBuffer[pendingLength + index2] ^ maskBytes[index2 & 3]) & 255);
                            }
                        }
                        pendingLength += payloadLength2;
                    }
                    int offset;
                    // Only once, before the first record, it skips a prefix whose length is in
                    // byte 1, which makes the skip byte1 + 2 bytes. For example, if byte 1 is 5,
                    // the first 7 bytes are dropped. Until that many bytes have arrived, the loop
                    // just reads more frames.
                    if (preambleConsumed == 0) {
                        // İlk verinin başındaki, uzunluğu ikinci baytta verilen önek atlanır
                        if (pendingLength < 2) {
                            continue;
                        }
                        if (firstFrameLength < 0) {
                            firstFrameLength = frameBuffer[1] & 255;
                        }
                        offset = firstFrameLength + 2;
                        if (pendingLength < offset) {
                            continue;
                        }
                        preambleConsumed = 1;
                    } else {
                        offset = 0;
                    }
                    SocketAddress remotePeer = this.peerAddress;
                    // Each record is a 2-byte big-endian length followed by that many bytes. For
                    // example, 00 03 aa bb cc sends the 3-byte datagram aa bb cc and moves offset
                    // forward by 5. An incomplete record stays pending, and zero-length records
                    // are skipped.
                    while (offset + 2 <= pendingLength) {
                        int c = ((frameBuffer[offset] & 255) << 8) | (frameBuffer[offset + 1] & 255);
                        int frameLength = c + 2;
                        if (offset + frameLength > pendingLength) {
                            break;
                        } else if (c > 0 && remotePeer != null) {
                            try {
                                outboundPacket.setData(frameBuffer, offset + 2, c);
                                outboundPacket.setSocketAddress(remotePeer);
                                this.udpSocket.send(outboundPacket);
                            } catch (Throwable err) {
                                // A failed send is logged only while the relay is open, and the
                                // loop goes on either way. One lost datagram does not end the
                                // stream.
                                if (!this.closed.get()) {
                                    Log.w("StealthWsRelay", "UDP send back to WireGuard failed: " + err.getMessage());
                                }
                            }
                        }
                        offset += c + 2;
                    }
                    // Moves any unfinished record to the front of the buffer, so the next payload
                    // is appended right after it.
                    if (offset > 0) {
                        pendingLength -= offset;
                        if (pendingLength > 0) {
                            System.arraycopy(frameBuffer, offset, frameBuffer, 0, pendingLength);
                        }
                    }
                } else {
                    // skip may return 0 without being at the end of the stream. In that case a
                    // single read tells real EOF, which throws, apart from progress of one byte.
                    long remaining = rawPayloadLength;
                    while (remaining > 0) {
                        long skipped = bufferedinputstream.skip(remaining);
                        if (skipped > 0) {
                            remaining -= skipped;
                        } else if (bufferedinputstream.read() < 0) {
                            throw new EOFException("WebSocket çerçevesi atlanamadı");
                        } else {
                            remaining--;
                        }
                    }
                }
            } else {
                throw new IllegalStateException("Geçersiz WebSocket çerçeve boyutu: " + rawPayloadLength);
            }
        }
    }

    /**
     * Loops until exactly length bytes are stored at offset. A read that returns 0 just loops
     * again, and end of stream throws EOFException.
     */
    public static void readFully(BufferedInputStream input, byte[] buffer, int offset, int length) throws IOException {
        int total = 0;
        while (total < length) {
            int read = input.read(buffer, offset + total, length - total);
            if (read >= 0) {
                total += read;
            } else {
                throw new EOFException("WebSocket veri akışı beklenmedik şekilde sonlandı");
            }
        }
    }

    /**
     * Builds a single client frame with FIN set, masked with a fresh random 4-byte key. Payloads
     * up to 125 bytes get a 6-byte header. Larger ones use marker 126 and write only the low 16
     * bits of payloadLength.
     */
    public static void sendFrame(WebSocketConnection connection, int opcode, byte[] payload, int payloadLength) throws IOException {
        int r = ThreadLocalRandom.current().nextInt();
        byte mask0 = (byte) ((r >>> 24) & 255);
        byte mask1 = (byte) ((r >>> 16) & 255);
        byte mask2 = (byte) ((r >>> 8) & 255);
        byte mask3 = (byte) (r & 255);
        int headerLength = payloadLength <= 125 ? 6 : 8;
        byte[] frame = new byte[headerLength + payloadLength];
        frame[0] = (byte) ((opcode | 128) & 255);
        if (payloadLength <= 125) {
            frame[1] = (byte) ((payloadLength | 128) & 255);
            frame[2] = mask0;
            frame[3] = mask1;
            frame[4] = mask2;
            frame[5] = mask3;
        } else {
            // 254 is the mask bit 128 plus marker 126, which says a 16-bit length follows.
            frame[1] = (byte) 254;
            frame[2] = (byte) ((payloadLength >>> 8) & 255);
            frame[3] = (byte) (payloadLength & 255);
            frame[4] = mask0;
            frame[5] = mask1;
            frame[6] = mask2;
            frame[7] = mask3;
        }
        // Payload byte i is XORed with mask byte i % 4. For example, index 5 uses mask1.
        for (int index = 0; index < payloadLength; index++) {
            byte mask = mask3;
            switch (index & 3) {
                case 0:
                    mask = mask0;
                    break;
                case 1:
                    mask = mask1;
                    break;
                case 2:
                    mask = mask2;
                    break;
            }
            frame[headerLength + index] = (byte) (payload[index] ^ mask);
        }
        // The frame is built outside the lock, and only the write and flush run under
        // connection.lock. That keeps frames from different threads from interleaving. On a closed
        // connection the frame is dropped without an error.
        synchronized (connection.lock) {
            if (!connection.closed) {
                connection.output.write(frame);
                connection.output.flush();
            }
            Unit unit = Unit.INSTANCE;
        }
    }
}
