/*
 * Binds a listening socket at construction and, once start launches a thread, replies to every
 * accepted connection with an HTTP "200 CONNECTED" status line and then closes it. It never reads
 * request data. The volatile running flag lets other threads see whether the accept loop is alive.
 */
package com.prinofen.netbridge;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

class ConnectProxyServer implements Runnable {

    private final String host;
    private final int port;
    private final boolean daemon;
    private ServerSocket serverSocket;
    private Thread worker;
    private volatile boolean running = false;

    public ConnectProxyServer(String host, int port, boolean daemon) throws IOException {
        this.host = host;
        this.port = port;
        this.daemon = daemon;
        bind();
    }

    private void bind() throws IOException {
        serverSocket = new ServerSocket();
        // SO_REUSEADDR only takes effect if set before bind, and it lets the port be rebound while
        // old connections linger. The 50 is the backlog of pending connections.
        serverSocket.setReuseAddress(true);
        InetSocketAddress localAddr = new InetSocketAddress(host, port);
        serverSocket.bind(localAddr, 50);
    }

    /**
     * When port is 0 the system picks a free port, and this method returns the port that was
     * actually bound.
     */
    int getLocalPort() {
        return serverSocket.getLocalPort();
    }

    boolean isRunning() {
        return running;
    }

    public void start() {
        worker = new Thread(this);
        worker.setDaemon(daemon);
        worker.start();
    }

    @Override
    public void run() {
        try {
            running = true;
            while (running) {
                // try-with-resources closes each client right after the reply. Any per-connection
                // Exception is swallowed so the loop keeps accepting.
                try (Socket c = serverSocket.accept()) {
                    c.getOutputStream().write("HTTP/1.1 200 CONNECTED\r\n\r\n".getBytes());
                    c.getOutputStream().flush();
                } catch (Exception ignored) {
                }
            }
        } finally {
            // Makes isRunning report false once the loop has exited, including when an Error
            // escapes it.
            running = false;
        }
    }


}
