/*
 * Emulates a duplex socket with two HTTP POST requests to the same host. A control connection's
 * response body is read as the download stream, and a data connection's request body carries the
 * upload stream. connect or connectWithTimeout creates both stream objects and performs the first
 * handshake. DownloadStream and UploadStream share the sockets, sessionId and host fields with the
 * outer object, and each reopens its own request whenever its byte budget runs out. setTarget must
 * come before connect to change the dialled address, and hostHeader may be set first to override
 * the Host header.
 */
package com.prinofen.netbridge;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;

/**
 * Carries a byte stream over two HTTP POSTs sharing one random session id. Reads come from the
 * ".html" response body on controlSocket, and writes go into the ".cgi" request body on
 * dataSocket.
 */
public class HttpTunnel {

    /**
     * Shared by all tunnels. Each constructor call draws one id from it.
     */
    private static final RandomIdGenerator idGenerator;
    static {
        // This runs once when the class loads. It is a JVM-wide system property, so it affects
        // every HTTP user in the process.
        System.setProperty("http.keepAlive", "false");
        idGenerator = new RandomIdGenerator();
    }
    private Socket dataSocket;
    private Socket controlSocket;
    /**
     * Fixed for the tunnel's life, so every renewed request on either socket names the same
     * session, as "/<id>.html" and "/<id>.cgi".
     */
    private final String sessionId;

    private int timeout;
    /**
     * Public so that ServerConnector can assign it directly. Empty means the Host header uses
     * hostName.
     */
    public String hostHeader;
    private String hostName;
    private int hostPort;
    private boolean hasTarget;
    private String targetHost;
    private int targetPort;
    private boolean defaultPort;

    private DownloadStream inputStream;
    private UploadStream outputStream;

    /**
     * Every socket is passed through it before it connects.
     */
    private SocketProtector vpnProtector;
    
    /**
     * The dialled address and the name in the request both start as the given host and port.
     * setTarget later changes only the dialled address.
     */
    public HttpTunnel(String targetHost, int targetPort, SocketProtector protector) {
        sessionId = idGenerator.generate();
        // Connect timeout in milliseconds. connect() reuses it and connectWithTimeout replaces it.
        timeout = 30000;
        hostHeader = "";
        hasTarget = false;
        defaultPort = targetPort == 80;

        hostName = targetHost;
        hostPort = targetPort;

        this.targetHost = targetHost;
        this.targetPort = targetPort;

        vpnProtector = protector;
    }

    /**
     * Opens a fresh control socket and sends a POST with no body. The response's Content-Length
     * sets how many bytes DownloadStream reads before renewing.
     */
    private void sendHandshake() throws IOException {
        String suffix = ".html";
        String path;
        if (hasTarget) {
            path = "http://" + hostName +
                    (defaultPort ? "" : ":" + hostPort) +
                    "/" + sessionId + suffix;
        } else {
            path = "/" + sessionId + suffix;
        }

        String request = String.format("POST %s HTTP/1.1\r\n", path);

        HttpHeaderList list = new HttpHeaderList();

        String host;
        // An empty hostHeader falls back to hostName. Otherwise the Host header can differ from
        // the host in the request line.
        if (hostHeader.equals(""))
            host = hostName;
        else
            host = hostHeader;
        list.add(new HttpHeader("Host", host));
        list.add(new HttpHeader("Content-Length", "0"));
        list.add(new HttpHeader("Connection", "close"));
        request += list.build();

        Log.d("TAG_UP", request);

        // On the first call the field is still null, and the resulting exception is swallowed.
        try {
            controlSocket.close();
        } catch (Exception e) {
        }

        // protect from vpn service
        controlSocket = SocketChannel.open().socket();
        // protect runs before connect, so the first packets already bypass the VPN.
        vpnProtector.protect(controlSocket);

        controlSocket.connect(new InetSocketAddress(targetHost, targetPort), timeout);
        controlSocket.setSoTimeout(5000);
        controlSocket.setKeepAlive(true);
        controlSocket.getOutputStream().write(request.getBytes());
        controlSocket.getOutputStream().flush();

        // This 60 s read timeout also covers every later body read in DownloadStream.
        controlSocket.setSoTimeout(60000);

        // Reads only the response head. The body stays in the socket stream for DownloadStream to
        // consume.
        HttpResponse response = HttpResponse.parse(StreamUtils.readHeaders(controlSocket.getInputStream()));
        int length = response.getContentLength();
        // A missing, zero or negative Content-Length fails the handshake, and remaining keeps its
        // old value.
        if (length <= 0) length = -1;
        if (length == -1) throw new IOException();

        inputStream.remaining = length;
    }

    /**
     * Sends only the headers of a POST declaring a 100,000,000-byte body. UploadStream then writes
     * that body in pieces. No response is read here.
     */
    private void startUpload() throws IOException {
        String suffix = ".cgi";
        String path;
        if (hasTarget) {
            path = "http://" + hostName +
                    (defaultPort ? "" : ":" + hostPort) +
                    "/" + sessionId + suffix;
        } else {
            path = "/" + sessionId + suffix;
        }

        String request = String.format("POST %s HTTP/1.1\r\n", path);

        HttpHeaderList list = new HttpHeaderList();

        String host;
        if (hostHeader.equals(""))
            host = hostName;
        else
            host = hostHeader;
        list.add(new HttpHeader("Host", host));
        // The declared length is a budget that UploadStream counts down. Nothing is ever read back
        // from dataSocket.
        list.add(new HttpHeader("Content-Length", 100000000 + ""));
        list.add(new HttpHeader("Connection", "close"));
        request += list.build();

        Log.d("TAG_DOWN", request);

        try {
            dataSocket.close();
        } catch (Exception e) {
        }

        // protect from vpn service
        dataSocket = SocketChannel.open().socket();
        vpnProtector.protect(dataSocket);

        // Unlike the control socket, no read timeout is set, since nothing is read from this
        // socket.
        dataSocket.connect(new InetSocketAddress(targetHost, targetPort), timeout);
        dataSocket.setKeepAlive(true);
        dataSocket.getOutputStream().write(request.getBytes());
        dataSocket.getOutputStream().flush();

        // Once 100,000,000 bytes are written, remaining reaches 0 and the bytes still to write
        // open a new request.
        outputStream.remaining = 100000000;
    }

    /**
     * Either stream's close() lands here, so closing one stream closes the other too.
     */
    final void closeSockets() {
        try {
            controlSocket.close();
        } catch (Exception e) {
        }
        try {
            dataSocket.close();
        } catch (Exception e) {
        }
    }

    /**
     * Replaces both stream objects. Streams returned earlier keep their old counters, but they
     * still use whatever sockets the outer instance holds now.
     */
    public void connectWithTimeout(int timeout) throws IOException {
        this.timeout = timeout;
        // The streams must exist before the handshake, because sendHandshake stores the byte count
        // in inputStream.
        inputStream = new DownloadStream();
        outputStream = new UploadStream();
        sendHandshake();
    }

    /**
     * The request line and the default Host still use the constructor's host.
     */
    public void setTarget(String host, int port) {
        hasTarget = true;
        targetHost = host;
        targetPort = port;
    }

    /**
     * Uses the current timeout field, which is 30000 ms unless connectWithTimeout changed it.
     */
    public void connect() throws IOException {
        connectWithTimeout(timeout);
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * remaining is -1 for nothing to read (EOF), 0 when the body is used up and a new handshake is
     * due, and otherwise the bytes left in the body.
     */
    class DownloadStream extends InputStream {
        int remaining;

        DownloadStream() {
            remaining = -1;
        }

        public void close() {
            closeSockets();
        }

        public int read() throws IOException {
            byte[] buf = new byte[1];
            // A single-byte read turns end of stream into an IOException instead of returning -1.
            int ret = read(buf, 0, buf.length);
            if (ret == -1)
                throw new IOException("EOF");
            else
                return buf[0] & 0xff;
        }

        public int read(byte[] b) throws IOException {
            return read(b, 0, b.length);
        }

        public int read(byte[] b, int off, int len) throws IOException {
            // Example: after a handshake with Content-Length 1000, a read with len 4096 asks for
            // at most 1000 bytes. If 600 arrive, remaining becomes 400. Once it hits 0, the next
            // call handshakes again and recurses into the new body.
            if (remaining == -1)
                return -1;
            else if (remaining == 0) {
                // renew
                sendHandshake();
                // This reads from the socket the handshake just opened. If the handshake throws,
                // remaining stays 0 and the exception reaches the caller.
                return read(b, off, len);
            }
            InputStream stream = controlSocket.getInputStream();
            // The cap keeps reads from running past the response body.
            int size = remaining <= len ? remaining : len;  // min
            int ret = stream.read(b, off, size);
            // End of stream from the server sets -1, so every later read returns -1 without
            // reconnecting.
            remaining = ret == -1 ? -1 : remaining - ret;
            return ret;
        }
    }

    /**
     * remaining counts body bytes still allowed on the current upload request. 0 means none is
     * open yet.
     */
    class UploadStream extends OutputStream {
        int remaining;

        UploadStream() {
            remaining = 0;
        }

        public void close() {
            closeSockets();
        }

        public void flush() throws IOException {
            // Flushes the current data socket, which startUpload may have replaced since the last
            // write.
            dataSocket.getOutputStream().flush();
        }

        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        public void write(byte[] b) throws IOException {
            write(b, 0, b.length);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            // The first write, and the first after a body fills, opens a request and then retries
            // the same bytes.
            if (remaining == 0) {
                // start
                startUpload();
                write(b, off, len);
            } else {
                // Example: with remaining 10 and len 25, ten bytes fill the current body and
                // remaining drops to 0. The recursive call for the other 15 bytes then starts a
                // new upload request.
                int size = remaining <= len ? remaining : len;  // min
                dataSocket.getOutputStream().write(b, off, size);
                // Each chunk is flushed at once rather than held for more data.
                flush();
                remaining -= size;
                // The bytes past a full body go into the next request.
                if (size < len)
                    write(b, off + size, len - size);
            }
        }
    }

    /**
     * 130 random bits in base 32 give at most 26 characters, since 26 × 5 = 130. Leading zero bits
     * make the id shorter.
     */
    public static final class RandomIdGenerator {

        private SecureRandom random;

        public RandomIdGenerator() {
            random = new SecureRandom();
        }

        public String generate() {
            // BigInteger(numBits, rnd) is uniform over 0 to 2^130 - 1, and toString(32) writes it
            // with the digits 0-9 and a-v.
            return new BigInteger(130, random).toString(32);
        }
    }
}
