/*
 * Accepts loopback connections on a daemon thread and serves each one on its own daemon thread. An
 * uppercase first byte marks HTTP: an .html target parks its socket as a download, a later .cgi
 * upload with the same id runs the session over that socket's output, and other requests get 200
 * replies. A session stores the login chunk without reading it, answers according to refuseLogins
 * and holdLogins, then sends back every hex-sized chunk with its header, counting zero-size chunks
 * in keepAlives, until the input ends or endSessions() closes it.
 */
package com.prinofen.netbridge;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the NetBridge VPN server, which can't be had here: its login is RSA-encrypted with
 * a key whose private half we don't hold. It listens on loopback, reads the login chunk without
 * decrypting it, answers the JSON reply (status, message, the address it hands out), then sends
 * back every chunk it gets with its header as received, which answers keep-alives too.
 * endSessions() ends the open sessions, with an "xx" chunk or cut short. In front it speaks the
 * HTTP that the client sends: CONNECT or a payload request is answered 200 (each request but the
 * last of a payload first gets a response with a body, as an injected request does), and the HTTP
 * tunnel's POST /ID.html (download) and POST /ID.cgi (upload) are paired by their session id.
 */
public class VpnServerStandIn implements Runnable {
    private final ServerSocket serverSocket;
    // download sockets of the HTTP tunnel by session id, waiting for their upload
    private final Map<String, Socket> downloads = new ConcurrentHashMap<>();
    private final Set<OutputStream> sessions = ConcurrentHashMap.newKeySet();
    // set by a test: answer logins with status 0, or not at all
    volatile boolean refuseLogins;
    volatile boolean holdLogins;
    // the last login chunk, RSA-encrypted and in base64
    volatile String lastLogin;
    final AtomicInteger keepAlives = new AtomicInteger();

    public VpnServerStandIn(int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread acceptor = new Thread(this, "vpn-server-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    @Override
    public void run() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> serve(socket));
                worker.setDaemon(true);
                worker.start();
            }
        } catch (IOException ignored) {
        }
    }

    private void serve(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            in.mark(1);
            int first = in.read();
            in.reset();
            if (first >= 'A' && first <= 'Z') {
                String head = StreamUtils.readHeaders(in);
                String target = head.split(" ")[1];
                String id = target.substring(target.lastIndexOf('/') + 1);
                if (id.endsWith(".html")) {
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 100000000\r\n\r\n".getBytes());
                    out.flush();
                    downloads.put(id.replace(".html", ""), socket);
                    return;
                }
                if (id.endsWith(".cgi")) {
                    Socket download = downloads.remove(id.replace(".cgi", ""));
                    session(in, download.getOutputStream());
                    download.close();
                    return;
                }
                while (in.available() > 0) {
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 9\r\n\r\ninjected\n".getBytes());
                    StreamUtils.readHeaders(in);
                }
                out.write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
                out.flush();
            }
            session(in, out);
        } catch (IOException ignored) {
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private void session(InputStream in, OutputStream out) throws IOException {
        lastLogin = new String(StreamUtils.readBytes(in, StreamUtils.readChunkSize(in)));
        if (holdLogins) {
            while (in.read() != -1) {
                // no answer until the client gives up
            }
            return;
        }
        String reply = refuseLogins
                ? "{\"status\":\"0\",\"message\":\"Login refused\"}"
                : "{\"status\":\"1\",\"message\":\"Logged in\",\"ip\":\"10.8.0.2\"}";
        send(out, Integer.toHexString(reply.length()) + "\r\n" + reply);
        if (refuseLogins) {
            return;
        }
        sessions.add(out);
        try {
            String header;
            while ((header = readLine(in)) != null) {
                // "size" or, for mangled data, "size.padding"
                int size = Integer.parseInt(header.split("\\.")[0], 16);
                if (size == 0) {
                    keepAlives.incrementAndGet();
                }
                byte[] data = StreamUtils.readBytes(in, size);
                synchronized (out) {
                    out.write((header + "\r\n").getBytes());
                    out.write(data);
                    out.flush();
                }
            }
        } finally {
            sessions.remove(out);
        }
    }

    private static void send(OutputStream out, String text) throws IOException {
        synchronized (out) {
            out.write(text.getBytes());
            out.flush();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = in.read()) != '\n') {
            if (b == -1) {
                return null;
            }
            line.append((char) b);
        }
        return line.toString().trim();
    }

    /**
     * Sends the ending to every open session and closes it: "xx\r\n" as the server does when it
     * stops, or nothing or part of a chunk as a dropped connection does.
     */
    void endSessions(String ending) throws IOException {
        for (OutputStream out : sessions) {
            send(out, ending);
            out.close();
        }
    }
}
