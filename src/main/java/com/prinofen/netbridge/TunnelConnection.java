/*
 * Runs one client VPN session. connect sends RSA-encrypted credentials to a server as a
 * hex-length-prefixed chunk; when data mangling is on, a fresh AES key and IV go with them. It
 * then reads a JSON reply and, on success, builds an Android VPN interface routed to everything
 * except a table of reserved address blocks. Packets then flow between the tunnel file descriptor
 * and the server in the same chunk framing, either through a selector-driven loop over a
 * SocketChannel or through a blocking reader next to a worker thread. Streams, ciphers, the worker
 * thread and the terminated flag are instance state that disconnect and closeResources tear down,
 * while the AES key, IV and bypass list are static and shared by every instance.
 */
package com.prinofen.netbridge;

import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

class TunnelConnection implements MessageListener{

    //largest IP packet plus one cipher block of padding
    private static final int MAX_CHUNK_SIZE = 0xFFFF + 16;
    /**
     * IPv4 blocks the tunnel must not route. It is filled by the static initializer, may gain the
     * DNS server entries in establishVpn, and is deduplicated and sorted in place by
     * addRoutesExcludingBypass, so every instance sees the same list.
     */
    private static final ArrayList<IpAddress> bypassRanges = new ArrayList<>();
    /**
     * Key and IV are static and generated lazily once, so every connection in the process sends
     * and uses the same pair.
     */
    private static byte[] aesKey;
    private static byte[] aesIv;
    MessageListener statusListener;
    private boolean googleDns = false;
    /**
     * Set when the server refuses the login, when the server sends the "xx" termination header, or
     * when disconnect runs; connect checks it to decide whether to start relaying.
     */
    boolean terminated = false;

    int connectionMode = 0;
    /**
     * Kept as a field so disconnect can close it and stop the channel relay loop.
     */
    Selector selector = null;
    /**
     * Both ciphers are AES/CBC without padding and stay null unless mangling is on. They are only
     * fed whole blocks through update, never doFinal, so CBC state carries from one chunk to the
     * next and both ends must process chunks in the same order.
     */
    Cipher encryptCipher = null;
    Cipher decryptCipher = null;
    InputStream serverInput = null;
    OutputStream serverOutput = null;
    FileInputStream tunnelInput;
    private FileOutputStream tunnelOutput;
    private ParcelFileDescriptor tunnelDescriptor;
    private VpnService.Builder vpnBuilder;
    Thread workerThread;
    private VpnBuilderProvider vpnBuilderFactory;
    SocketProtector protector;
    ServerConnector connector;
    private ConnectListener connectionListener = null;
    SocketChannel serverChannel;
    Socket serverSocket;
    /**
     * Guards writes to serverOutput so a keep-alive frame cannot interleave with other writes that
     * lock the same object.
     */
    final Object writeLock = new Object();

    static {
        // Covers this-network, private, shared-address, loopback, link-local, documentation,
        // benchmarking, multicast and other reserved blocks, plus the broadcast address.
        IpAddress range = new IpAddress("0.0.0.0");
        range.withPrefix(8);
        bypassRanges.add(range);
        range = new IpAddress("10.0.0.0");
        range.withPrefix(8);
        bypassRanges.add(range);
        range = new IpAddress("100.64.0.0");
        range.withPrefix(10);
        bypassRanges.add(range);
        range = new IpAddress("127.0.0.0");
        range.withPrefix(8);
        bypassRanges.add(range);
        range = new IpAddress("169.254.0.0");
        range.withPrefix(16);
        bypassRanges.add(range);
        range = new IpAddress("172.16.0.0");
        range.withPrefix(12);
        bypassRanges.add(range);
        range = new IpAddress("192.0.0.0");
        range.withPrefix(24);
        bypassRanges.add(range);
        range = new IpAddress("192.0.2.0");
        range.withPrefix(24);
        bypassRanges.add(range);
        range = new IpAddress("192.88.99.0");
        range.withPrefix(24);
        bypassRanges.add(range);
        range = new IpAddress("192.168.0.0");
        range.withPrefix(16);
        bypassRanges.add(range);
        range = new IpAddress("198.18.0.0");
        range.withPrefix(15);
        bypassRanges.add(range);
        range = new IpAddress("198.51.100.0");
        range.withPrefix(24);
        bypassRanges.add(range);
        range = new IpAddress("203.0.113.0");
        range.withPrefix(24);
        bypassRanges.add(range);
        range = new IpAddress("224.0.0.0");
        range.withPrefix(4);
        bypassRanges.add(range);
        range = new IpAddress("240.0.0.0");
        range.withPrefix(4);
        bypassRanges.add(range);
        range = new IpAddress("255.255.255.255");
        range.withPrefix(32);
        bypassRanges.add(range);
    }

    /**
     * Only stores collaborators; nothing is opened until connect.
     */
    public TunnelConnection(VpnBuilderProvider factory, SocketProtector protector) {
        vpnBuilderFactory = factory;
        this.protector = protector;
    }

    //relay packets between the tunnel and the server channel
    private void relayLoop(SocketChannel socketChannel) throws IOException, InterruptedException {
        // Each pass polls the selector without blocking and consumes at most one header byte or
        // one body read from the server, then tries one tunnel read. The loop only leaves by
        // exception, and the finally block closes the selector, the channel and the tunnel in
        // every case.
        try {
            socketChannel.configureBlocking(false);
            selector = Selector.open();
            socketChannel.register(selector, SelectionKey.OP_READ);
            StringBuilder hexData = new StringBuilder();
            // Number of body bytes still expected; zero means the next bytes belong to a header
            // line.
            int rem = 0;

            ByteBuffer readBuffer = null;
            long lastRead = System.currentTimeMillis();
            // Padding count from the current header, cut off after decryption.
            int chunkPadding = 0;
            // Stays true only when no selector key fired in this pass; together with an empty
            // tunnel read it triggers the 100 ms sleep so the loop does not spin.
            boolean idle;
            while (true) {
                idle = true;
                selector.selectNow();
                //read server response
                Iterator<SelectionKey> keyIterator = selector.selectedKeys().iterator();
                while (keyIterator.hasNext()) {
                    lastRead = System.currentTimeMillis();
                    SelectionKey key = keyIterator.next();
                    if (key.isReadable()) {
                        SocketChannel serverChannel = (SocketChannel) key.channel();

                        //read until we get chunk header
                        if (rem == 0) {
                            // Headers are read one byte at a time so no body bytes are consumed
                            // past the CRLF that ends the header line.
                            ByteBuffer lenBuffer = ByteBuffer.allocate(1);
                            if (serverChannel.read(lenBuffer) == -1)
                                throw new IOException("EOF");
                            lenBuffer.flip();

                            hexData.append(new String(lenBuffer.array(), 0, 1));
                            if (hexData.toString().contains("\r\n")) {
                                //if both rem and padding defined, computer actual chunk size
                                if (decryptCipher != null) {
                                    // In mangled mode the header is "hexLength.decimalPadding":
                                    // "70.12" means 0x70 = 112 ciphertext bytes whose last 12
                                    // decrypted bytes are padding.
                                    String[] thisHex = splitHeader(hexData);
                                    if (thisHex[0].equals("xx")) {
                                        onMessage("Connection Terminated By Server!");
                                        terminated = true;
                                        throw new IOException("");
                                    }
                                    rem = Integer.parseInt(thisHex[0], 16);
                                    chunkPadding = Integer.parseInt(thisHex[1]);
                                    // Padding larger than the chunk would make the later length
                                    // subtraction negative, so it is rejected here.
                                    if (chunkPadding < 0 || chunkPadding > rem) {
                                        throw new IOException("Invalid chunk padding");
                                    }

                                } else {
                                    String hex = hexData.toString().replace("\r\n", "").trim();
                                    if (hex.equals("xx")) {
                                        onMessage("Connection Terminated By Server!");
                                        terminated = true;
                                        throw new IOException("");
                                    }
                                    rem = Integer.parseInt(hex, 16);
                                }

                                // Caps the allocation at MAX_CHUNK_SIZE, 65551 bytes, whatever
                                // length the server announces. A zero length leaves rem at 0, so
                                // the next byte is read as a new header and empty chunks carry
                                // nothing to the tunnel.
                                if (rem < 0 || rem > MAX_CHUNK_SIZE) {
                                    throw new IOException("Invalid chunk size");
                                }
                                readBuffer = ByteBuffer.allocate(rem);
                                // Reset so the next header starts from an empty buffer.
                                hexData = new StringBuilder();
                            }
                            lenBuffer.clear();

                        } else {
                            //read the entire chunk
                            int read = serverChannel.read(readBuffer);
                            if (read == -1)
                                throw new IOException("EOF");
                            // A body may arrive over several reads; rem counts down while
                            // readBuffer keeps its position between passes.
                            rem -= read;

                            //if chunk completed,
                            //decrypt the the chunk and reset chunk counter
                            if (rem == 0) {
                                if (decryptCipher != null) {
                                    // readBuffer.limit() equals the announced length, because the
                                    // buffer is never flipped.
                                    byte[] decryptedPacket = decryptCipher.update(readBuffer.array(), 0, readBuffer.limit());
                                    if (decryptedPacket == null || chunkPadding > decryptedPacket.length) {
                                        throw new IOException("Invalid chunk padding");
                                    }
                                    //write to tunnel output stream while removing padding
                                    tunnelOutput.write(decryptedPacket, 0, decryptedPacket.length - chunkPadding);
                                    // Reset so the next chunk starts with no padding unless its
                                    // header sets one.
                                    chunkPadding = 0;
                                } else {
                                    tunnelOutput.write(readBuffer.array(), 0, readBuffer.limit());
                                }
                            }
                        }
                    }
                    keyIterator.remove();
                    idle = false;
                }

                //read data to send to server if available (from tunnel fd)
                byte[] data = new byte[32768];

                // Reads up to 32 KB from the tunnel fd; a non-positive result means there is
                // nothing to send this pass.
                int dataLen = tunnelInput.read(data);
                if (dataLen > 0) {
                    //generate header and send to server
                    String hex;
                    if (encryptCipher != null) {
                        //char after "." (dot) is padding size
                        int paddingSize = (16 - (dataLen % 16));
                        byte[] paddedData = new byte[dataLen + paddingSize];
                        System.arraycopy(data, 0, paddedData, 0, dataLen);

                        // Under NoPadding, update on block-aligned input returns all of the
                        // ciphertext, so dataLen becomes the padded length.
                        data = encryptCipher.update(paddedData);
                        dataLen = data.length;
                        hex = Integer.toHexString(dataLen) + "." + paddingSize + "\r\n";
                    } else {
                        hex = Integer.toHexString(dataLen) + "\r\n";
                    }

                    // Header and body go out in one buffer; the write repeats because a
                    // non-blocking channel may accept only part of it.
                    byte[] bytes = hex.getBytes();
                    ByteBuffer writeBuffer = ByteBuffer.allocate(dataLen + bytes.length);
                    writeBuffer.put(bytes);
                    writeBuffer.put(data, 0, dataLen);
                    writeBuffer.flip();
                    //write to server
                    while (writeBuffer.hasRemaining()) {
                        socketChannel.write(writeBuffer);
                    }

                } else if (idle) {
                    Thread.sleep(100);
                }
            }
        } finally {
            try {
                if (selector != null) {
                    selector.close();
                }
            } catch (Exception ignored) {
            }

            try {
                socketChannel.close();
            } catch (Exception ignored) {
            }
            // Also stops the worker thread and closes the tunnel fd, so a dropped server
            // connection tears down the VPN interface.
            closeResources();
        }
    }

    /**
     * Strips the CRLF and splits on the dot, so "70.12\r\n" yields {"70", "12"}.
     */
    private static String[] splitHeader(StringBuilder hexData) {
        return hexData.toString()
                .replace("\r\n", "")
                .trim().split("\\.");
    }

    /**
     * Called from handleResponse with the server-assigned address, which becomes the interface's
     * only address as a /32.
     */
    private void establishVpn(String ip) {

        vpnBuilder = vpnBuilderFactory.getBuilder();

        vpnBuilder.setSession(ip + "@netbridge");
        vpnBuilder.setMtu(1500);
        vpnBuilder.addAddress(ip, 32);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            vpnBuilder.addRoute(ip, 32);
            int intIp = new IpAddress(ip).toInt();
            vpnBuilder.addRoute(new IpAddress((intIp - 1)).toString(), 32);
        }
        //with google_dns, exclude dns servers from routes, and force them to use google DNS
        if (googleDns) {
            // These entries join the static list and stay there for later connections; the HashSet
            // step in addRoutesExcludingBypass removes repeats from earlier calls.
            IpAddress primaryDns = new IpAddress("8.8.8.8");
            primaryDns.withPrefix(32);
            bypassRanges.add(primaryDns);
            IpAddress secondaryDns = new IpAddress("8.8.4.4");
            secondaryDns.withPrefix(32);
            bypassRanges.add(secondaryDns);

            vpnBuilder.addDnsServer("8.8.8.8");
            vpnBuilder.addDnsServer("8.8.4.4");
        }

        // Must run before establish, because the builder's routes are fixed when the interface is
        // created.
        addRoutesExcludingBypass();

        // Create a new interface using vpnBuilder.establish()
        closeResources();
        // closeResources has just released any previous worker and descriptor, so only this
        // interface's streams are held afterward.
        tunnelDescriptor =
                vpnBuilder.
                        setConfigureIntent(null).
                        establish();
        //initiate in/out reader writers
        tunnelOutput = new FileOutputStream(tunnelDescriptor.getFileDescriptor());
        tunnelInput = new FileInputStream(tunnelDescriptor.getFileDescriptor());

    }

    /**
     * The reply is JSON. A non-empty "message" goes to the status listener, and only status "1"
     * brings the tunnel up; a missing or different status ends the session by setting terminated.
     */
    private void handleResponse(String response) throws JSONException {
        System.out.println("RESPONSE : " + response);
        JSONObject jObj = new JSONObject(response);

        if (!jObj.optString("message", "").isEmpty()) {
            onMessage(jObj.optString("message", ""));
        }

        if (jObj.optString("status").equals("1")) {
            establishVpn(jObj.optString("ip"));
        } else {
            terminated = true;
        }
    }

    /**
     * Blocking relay for tunnel and socket modes. This thread carries only server-to-tunnel data,
     * while startWorker runs TunnelReader on a daemon thread alongside it; data is written to the
     * tunnel as received.
     */
    private void runRelay() throws IOException {
        //initiate polling
        startWorker();

        try {
            // With a 5 s read timeout and at most six consecutive timeouts, a server silent for
            // about 30 s ends the relay with "idle timeout". The catch lets the relay continue
            // when no timeout can be set.
            serverSocket.setSoTimeout(5000);
        } catch (Exception ignored) {
        }
        while (true) {
            // Declared inside the outer loop, so the count restarts after every chunk that
            // arrives.
            int timeoutCount = 0;
            int packetSize;
            //read chunk size, sending keep-alives on read timeouts
            while (true) {
                try {
                    packetSize = StreamUtils.readChunkSize(serverInput);
                    break;
                } catch (Exception e) {
                    if (e instanceof SocketTimeoutException || e instanceof InterruptedIOException) {
                        timeoutCount++;
                        if (timeoutCount >= 6) {
                            onMessage("idle timeout");
                            throw e;
                        }
                        // Each timeout sends an empty chunk before waiting again.
                        sendKeepAlive();
                    } else {
                        throw e;
                    }
                }
            }
            // Zero-length chunks, such as keep-alives, carry nothing to write.
            if (packetSize == 0)
                continue;
            if (packetSize == -1)
                throw new IOException("EOF");
            byte[] buffer = StreamUtils.readBytes(serverInput, packetSize);
            //write to tunnel
            tunnelOutput.write(buffer);
            tunnelOutput.flush();
        }

    }

    /**
     * The empty payload gives the frame "0\r\n", the same framing used everywhere else, with a
     * zero length.
     */
    private void sendKeepAlive() throws IOException {
        String payload = "";
        byte[] packet = (Integer.toHexString(payload.length()) + "\r\n" + payload).getBytes();
        synchronized (writeLock) {
            serverOutput.write(packet);
            serverOutput.flush();
        }
    }


    private void startWorker() {
        // A daemon thread cannot keep the process alive; closeResources interrupts and joins it.
        workerThread = new Thread(new TunnelReader(this));
        workerThread.setDaemon(true);
        workerThread.start();
    }


    /**
     * Interrupts and waits for the worker before closing the descriptor and streams. Each close is
     * guarded separately, so a null or already-closed resource does not stop the rest. Runs from
     * establishVpn before a new interface is made, and at the end of relayLoop and disconnect.
     */
    void closeResources() {
        if (workerThread != null) {
            workerThread.interrupt();
            try {
                workerThread.join();
            } catch (Exception ignored) {
            }
        }
        try {
            tunnelDescriptor.close();
        } catch (Exception ignored) {
        }
        try {
            tunnelOutput.close();
        } catch (Exception ignored) {
        }
        try {
            tunnelInput.close();
        } catch (Exception ignored) {
        }

    }

    public void setConnectionListener(ConnectListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    public void setStatusListener(MessageListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * Messages from this class go to the status listener if one is set and are otherwise dropped.
     */
    @Override
    public void onMessage(String message) {
        if (statusListener != null) statusListener.onMessage(message);
    }

    /**
     * Runs the whole session on the calling thread and returns only when the relay ends or the
     * login fails. Exceptions from the relay are swallowed, while earlier failures are rethrown
     * unchecked through sneakyThrow.
     */
    public void connect(final JSONObject proxyConfig) {
        googleDns = proxyConfig.optString("google_dns").equals("1");

        JSONObject connectionInfo = new JSONObject();
        try {
            //payload
            connectionInfo.put("u", proxyConfig.optString("username"));
            connectionInfo.put("p", proxyConfig.optString("password"));
            //mangle data
            String mangleData = proxyConfig.optString("mangle_data");
            // With mangling, the AES key and IV travel inside the RSA-encrypted login, so the
            // server can build matching ciphers.
            if (mangleData.equals("1")) {
                connectionInfo.put("k", AesDecryptor.toHex(getAesKey()));
                connectionInfo.put("v", AesDecryptor.toHex(getIv()));
            }
            //encrypt payload
            String encryptedPayload = RsaEncryptor.encrypt(connectionInfo.toString());

            //initiate connection obj
            connector = new ServerConnector(protector);
            //connect to server
            connector.connect(proxyConfig);

            //connection mode
            switch (proxyConfig.optInt("connection_mode")) {

                // Each mode picks the streams used for the login exchange and by runRelay; channel
                // mode also keeps the SocketChannel for relayLoop.
                case ServerConnector.MODE_TUNNEL:
                    connectionMode = ServerConnector.MODE_TUNNEL;
                    serverInput = connector.inputStream;
                    serverOutput = connector.outputStream;
                    break;
                case ServerConnector.MODE_SOCKET:
                    serverSocket = connector.getSocket();
                    serverInput = serverSocket.getInputStream();
                    serverOutput = serverSocket.getOutputStream();
                    break;
                case ServerConnector.MODE_CHANNEL:
                    serverChannel = connector.getChannel();
                    serverInput = serverChannel.socket().getInputStream();
                    serverOutput = serverChannel.socket().getOutputStream();
            }


            // The login is framed like every later chunk: hex byte length, CRLF, then the bytes. A
            // 344-byte payload is sent as "158\r\n" followed by the payload.
            byte[] payload = encryptedPayload.getBytes();
            //chunked transfer encoding
            String hex = Integer.toHexString(payload.length) + "\r\n";
            serverOutput.write((hex + encryptedPayload).getBytes());

            //read server response size
            System.out.println("reading hex...");
            // The reply uses the same length-prefixed framing.
            int size = StreamUtils.readChunkSize(serverInput);
            System.out.println("SIZE: " + size);
            byte[] buffer = StreamUtils.readBytes(serverInput, size);
            handleResponse(new String(buffer));

            // onConnected fires only when the server accepted and the VPN interface was built.
            if (!terminated) {
                if (connectionListener != null) connectionListener.onConnected();

                // Key and IV are the same static pair sent in the login, so both sides hold
                // identical parameters.
                final SecretKeySpec secret = new SecretKeySpec(getAesKey(), "AES");
                final IvParameterSpec ivParameterSpec = new IvParameterSpec(getIv());

                if (mangleData.equals("1")) {
                    // Both directions start CBC from the same IV.
                    encryptCipher = Cipher.getInstance("AES/CBC/NoPadding");
                    encryptCipher.init(Cipher.ENCRYPT_MODE, secret, ivParameterSpec);
                    decryptCipher = Cipher.getInstance("AES/CBC/NoPadding");
                    decryptCipher.init(Cipher.DECRYPT_MODE, secret, ivParameterSpec);
                }
                //relay data
                try {
                    // Tunnel and socket modes use the blocking relay, channel mode the selector
                    // loop; any exception from either simply ends connect.
                    switch (proxyConfig.optInt("connection_mode")) {
                        case ServerConnector.MODE_TUNNEL:
                        case ServerConnector.MODE_SOCKET:
                            runRelay();
                            break;
                        case ServerConnector.MODE_CHANNEL:
                            relayLoop(serverChannel);
                    }
                } catch (Exception ignored) {
                }

            }

        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }

    }

    /**
     * Sets terminated first, then closes every connection object, each in its own guard. Closing
     * the sockets and the selector makes the running relay's reads fail, which ends connect.
     */
    void disconnect() {
        terminated = true;
        try {
            connector.close();
        } catch (Exception ignored) {
        }
        try {
            serverInput.close();
        } catch (Exception ignored) {
        }
        try {
            serverOutput.close();
        } catch (Exception ignored) {
        }
        try {
            serverChannel.close();
        } catch (Exception ignored) {
        }
        try {
            selector.close();
        } catch (Exception ignored) {
        }
        try {
            serverSocket.close();
        } catch (Exception ignored) {
        }
        closeResources();
    }

    /**
     * Turns the bypass list into VPN routes covering every gap between blocks, after removing
     * duplicates through a HashSet.
     */
    void addRoutesExcludingBypass() {
        Set<IpAddress> s = new HashSet<>();
        s.addAll(bypassRanges);
        bypassRanges.clear();
        bypassRanges.addAll(s);

        // The gap loop below depends on ascending order.
        IpAddress.sort(bypassRanges);

        // Tracks the first address after the last handled block, starting just past the first
        // block, so nothing below it is routed; with the default list that block begins at
        // 0.0.0.0.
        IpAddress lastAddress = bypassRanges.get(0).getRangeEnd().nextAddress();
        for (IpAddress netRange : bypassRanges) {
            if (lastAddress.toInt() < netRange.toInt()) {
                IpAddress startAddress = new IpAddress(lastAddress.toInt());
                IpAddress endAddress = new IpAddress(netRange.toInt() - 1);
                List<String> cidrList = IpRangeSplitter.toCidrList(startAddress.toString(), endAddress.toString());
                for (String cidr : cidrList) {
                    String[] tokens = cidr.split("/");
                    // Each CIDR string is split on "/" into the address and prefix length that
                    // addRoute takes.
                    vpnBuilder.addRoute(tokens[0], Integer.parseInt(tokens[1]));
                }
                lastAddress = netRange.getRangeEnd() != null ? netRange.getRangeEnd().nextAddress() : netRange.nextAddress();
                continue;
            }
            // A block starting at or before lastAddress adds no route and only moves lastAddress
            // past its end.
            if (netRange.getRangeEnd() != null) {
                lastAddress = netRange.getRangeEnd().nextAddress();
            }
        }
    }

    /**
     * Creates a 128-bit random key on first use and returns the same array afterward.
     */
    public byte[] getAesKey() throws NoSuchAlgorithmException {
        if (aesKey != null) {
            return aesKey;
        } else {
            aesKey = RandomKeyGenerator.generateKey(128);
        }
        return aesKey;
    }

    /**
     * Same lazy pattern for the IV.
     */
    public byte[] getIv() {
        if (aesIv != null) {
            return aesIv;
        } else {
            aesIv = RandomKeyGenerator.generateIv();
        }
        return aesIv;
    }

    //rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any throwable, checked or not, propagates
        // unchanged. The RuntimeException return type only lets callers write "throw
        // sneakyThrow(ex)"; no value is ever returned.
        throw (T) thrown;
    }


}
