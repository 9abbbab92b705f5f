/*
 * Opens the link to the server in one of three ways, chosen by the config's connection_mode: an
 * HTTP-POST tunnel, a plain or proxied socket, or a SocketChannel that may first send a CONNECT or
 * a custom header text. Each mode fills different fields: the tunnel mode sets inputStream and
 * outputStream, the socket mode sets socketConn, and the channel mode sets channel. Callers
 * therefore use the accessor that fits the mode. close tears down whatever was set and ignores the
 * errors from fields left null.
 */
package com.prinofen.netbridge;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class ServerConnector {

    /**
     * The values of connection_mode. Any other value leaves every field unset, and connect returns
     * without error.
     */
    static final int MODE_CHANNEL = 0;
    static final int MODE_TUNNEL = 1;
    static final int MODE_SOCKET = 2;
    
    
    private SocketProtector protector;

    public ServerConnector(SocketProtector protector) {
        this.protector = protector;
    }

    SocketChannel channel;
    ProxyConnection socketConn;
    InputStream inputStream;
    OutputStream outputStream;
    HttpTunnel httpTunnel;
    

    /**
     * Reads one whole HTTP response and discards it. The body is skipped by Content-Length when
     * that is positive, otherwise by chunked framing when that header appears, and otherwise
     * nothing after the head is read.
     */
    private static void skipResponseBody(InputStream inputStream) throws IOException {

        String headers = StreamUtils.readHeaders(inputStream);
        System.out.println(headers);
        HttpResponse httpResponse = HttpResponse.parse(headers);

        if (httpResponse.hasBody()) {
            long contentLength = httpResponse.getContentLength();
            StreamUtils.readBytes(inputStream, contentLength);
        } else if (headers.toLowerCase().contains("transfer-encoding: chunked")) {
            while (true) {
                int chunkSize = StreamUtils.readChunkSize(inputStream);
                // The zero-size chunk marks the last one and ends the loop.
                if (chunkSize == 0) {
                    break;
                }

                StreamUtils.readBytes(inputStream, chunkSize);
            }
        }

    }

    static void checkConnectResponse(InputStream inputStream) throws IOException {
        String headers = StreamUtils.readHeaders(inputStream);
        System.out.println(headers);

        int resultCode = -1;
        String reason = "unknown reason";

        //parse the first line to obtain the result code
        try {
            // Example: "HTTP/1.1 200 Connection established" gives startIndex 9, endIndex 12 and
            // code 200. The reason is everything after that space, later header lines included.
            String firstLine = headers.split("\r\n")[0];
            int startIndex = firstLine.indexOf(' ') + 1;
            int endIndex = headers.indexOf(' ', startIndex);
            resultCode = Integer.parseInt(headers.substring(startIndex, endIndex));
            reason = headers.substring(endIndex + 1);
        } catch (Exception ignored) {
        }

        // Any parse failure leaves the code at -1, which fails this check.
        if (resultCode != 200) {
            throw new IOException("HTTP Proxy Error: " + reason);
        }

    }

    Socket getSocket() {
        return socketConn.getSocket();
    }

    SocketChannel getChannel() {
        return channel;
    }
    /**
     * Each step has its own try, so a null or failing resource does not stop the rest from
     * closing.
     */
    void close() {
        try {
            httpTunnel.closeSockets();
        } catch (Exception ex) {
        }
        try {
            channel.close();
        } catch (Exception ex) {
        }
        try {
            inputStream.close();
        } catch (Exception ex) {
        }
        try {
            outputStream.close();
        } catch (Exception ex) {
        }
        try {
            socketConn.disconnect();
        } catch (Exception ex) {
        }
        try {
            socketConn.getSocket().close();
        } catch (Exception ex) {
        }
    }
    public void connect(JSONObject config) throws IOException, KeyManagementException, NoSuchAlgorithmException {

        // optInt and optString return 0 and "" for missing keys, so an absent flag means off and
        // an absent mode means MODE_CHANNEL.
        int connectionMode = config.optInt("connection_mode");
        String serverHost = config.optString("server_host");
        int serverPort = config.optInt("server_port");
        boolean usingProxy = config.optString("using_proxy").equals("1");
        String proxyHost = config.optString("proxy_host");
        int proxyPort = config.optInt("proxy_port");
        boolean reverseProxy = config.optString("reverse_proxy").equals("1");
        boolean usingHttpHeaders = config.optString("using_http_headers").equals("1");
        String httpHeaders = config.optString("http_headers");
        // Injection counts as on for any method value other than empty or "0".
        boolean usingHttpInject = !config.optString("http_inject_method").equals("") && !config.optString("http_inject_method").equals("0");

        switch (connectionMode) {
            case MODE_TUNNEL: {
                httpTunnel = new HttpTunnel(serverHost, serverPort, this.protector);
                if (usingProxy) {
                    // The proxy is dialled, while the request lines still name the server.
                    httpTunnel.setTarget(proxyHost, proxyPort);
                }
                // In this mode, the http_headers text becomes the Host header value.
                if(!httpHeaders.trim().equals("")){
                    httpTunnel.hostHeader = httpHeaders;
                }
                httpTunnel.connect();
                inputStream = httpTunnel.getInputStream();
                outputStream = httpTunnel.getOutputStream();
                break;
            }

            case MODE_SOCKET: {
                socketConn = new ProxyConnection(serverHost, serverPort);
                socketConn.setProtector(protector);
                if (usingProxy) {
                    socketConn.setProxy(proxyHost, proxyPort);
                }
                socketConn.connect(30000);
                if(protector!=null){
                    protector.protect(socketConn.getSocket());
                }
                socketConn.getSocket().setTcpNoDelay(true);
                break;
            }

            case MODE_CHANNEL: {
                channel = SocketChannel.open();
                if(protector!=null){
                    protector.protect(channel.socket());
                }

                // Without a proxy, the proxy variables are reused as the dial address and hold the
                // server instead.
                if(!usingProxy){
                    proxyHost = serverHost;
                    proxyPort = serverPort; 
                }
                
                // reverse proxy: connect to the server host on the proxy port
                if(usingProxy && reverseProxy){
                    // Example: server s.x port 443 with proxy p.y:8080 and reverse proxy on dials
                    // s.x:8080.
                    proxyHost = serverHost;
                }

                String request = "";
                // With a proxy and no custom headers, a bare CONNECT for the server is sent.
                // Without a proxy the request stays empty, and nothing is sent or read.
                if (!usingHttpHeaders) {
                    if(usingProxy){
                        request += String.format("CONNECT %s:%s HTTP/1.1\r\n", serverHost, serverPort);
                        request += "\r\n";
                    }
                } else {
                    // Example: "[host_port]" with host s.x and port 80 becomes "s.x:80", and
                    // "[crlf]" becomes a CR LF pair.
                    request = httpHeaders
                            .replace("[host]", serverHost)
                            .replace("[port]", serverPort + "")
                            .replace("[host_port]", serverHost + ":" + serverPort)
                            .replace("[ua]", System.getProperty("http.agent"))
                            .replace("[cr]", "\r")
                            .replace("[lf]", "\n")
                            .replace("[crlf]", "\r\n")
                            .replace("[lfcr]", "\n\r");
                }
                
                System.out.println(request);

                // No timeout is passed here, unlike the other modes' 30000 ms.
                channel.socket().connect(new InetSocketAddress(proxyHost, proxyPort));
                channel.socket().setTcpNoDelay(true);
                if(!request.equals("")){
                    channel.socket().getOutputStream().write(request.getBytes());
                    // With injection on, the first response to the custom text is read and dropped
                    // before the one that is checked for status 200.
                    if (usingHttpInject) {
                        System.out.println("reading injection...");
                        skipResponseBody(channel.socket().getInputStream());
                    }
                    // Any status other than 200 throws, so a custom header text must draw a 200
                    // reply.
                    checkConnectResponse(channel.socket().getInputStream());
                }

                break;
            }
        }
    }

}
