/*
 * Holds a target, plus an optional protector and proxy set through the setters, and connect then
 * opens one socket to the server directly or through an HTTP proxy's CONNECT. The setters must
 * come before connect, and getSocket and disconnect need a prior connect.
 */
package com.prinofen.netbridge;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

/**
 * A plain socket to the server, or through an HTTP proxy's CONNECT when a proxy is set.
 */
class ProxyConnection {
    private final String host;
    private final int port;
    private String proxyHost;
    private int proxyPort;
    private SocketProtector protector;
    private Socket socket;

    ProxyConnection(String host, int port) {
        this.host = host;
        this.port = port;
    }

    void setProtector(SocketProtector protector) {
        this.protector = protector;
    }

    void setProxy(String host, int port) {
        proxyHost = host;
        proxyPort = port;
    }

    /**
     * With no protector set, the socket follows the device's normal routing.
     */
    void connect(int timeout) throws IOException {
        socket = SocketChannel.open().socket();
        if (protector != null) {
            protector.protect(socket);
        }
        if (proxyHost == null) {
            socket.connect(new InetSocketAddress(host, port), timeout);
            return;
        }
        // The timeout covers only the TCP connect. No read timeout is set for the CONNECT reply.
        socket.connect(new InetSocketAddress(proxyHost, proxyPort), timeout);
        String target = host + ":" + port;
        // Example: host a.b with port 443 sends "CONNECT a.b:443 HTTP/1.1", a matching Host line,
        // and an empty line to end the head.
        socket.getOutputStream().write(String.format(
                "CONNECT %s HTTP/1.1\r\nHost: %s\r\n\r\n", target, target).getBytes());
        // Throws IOException unless the proxy answers with status 200. The socket is left open in
        // that case.
        ServerConnector.checkConnectResponse(socket.getInputStream());
    }

    Socket getSocket() {
        return socket;
    }

    void disconnect() throws IOException {
        socket.close();
    }
}
