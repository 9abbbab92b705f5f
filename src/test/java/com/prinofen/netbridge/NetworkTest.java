/*
 * Checks the networking helpers: CIDR splitting, IpAddress arithmetic and header building, plus
 * three socket-level cases run against throwaway loopback servers on ephemeral ports.
 */
package com.prinofen.netbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Robolectric for android.util.Log, which HttpTunnel calls
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @Test
    public void cidrListCoversARangeExactly() {
        assertEquals(Arrays.asList("10.0.0.1/32", "10.0.0.2/31", "10.0.0.4/31", "10.0.0.6/32"),
                IpRangeSplitter.toCidrList("10.0.0.1", "10.0.0.6"));
        assertEquals(List.of("192.168.1.0/24"), IpRangeSplitter.toCidrList("192.168.1.0", "192.168.1.255"));
        assertEquals(List.of("0.0.0.0/0"), IpRangeSplitter.toCidrList("0.0.0.0", "255.255.255.255"));
    }

    @Test
    public void ipAddressParsesFormatsRangesAndSortsUnsigned() {
        IpAddress address = new IpAddress("192.168.1.5");
        assertEquals("192.168.1.5", new IpAddress(address.toInt()).toString());
        // Octets are numbered from the least significant: 0 is the last (5) and 3 the first (192).
        assertEquals(192, address.getOctet(3));
        assertEquals(5, address.getOctet(0));
        assertThrows(IndexOutOfBoundsException.class, () -> address.getOctet(4));
        assertThrows(IllegalArgumentException.class, () -> new IpAddress("10.0.0"));
        // A /16 range end keeps the top 16 bits and sets the low 16 to one; at /32 the end is the
        // address itself.
        assertEquals("192.168.255.255", address.withPrefix(16).getRangeEnd().toString());
        assertEquals("192.168.1.5", address.withPrefix(32).getRangeEnd().toString());
        assertEquals(new IpAddress("10.0.1.0"), new IpAddress("10.0.0.255").nextAddress());
        ArrayList<IpAddress> list = new ArrayList<>(List.of(
                new IpAddress("200.0.0.1"), new IpAddress("10.0.0.1"), new IpAddress("127.0.0.1")));
        IpAddress.sort(list);
        assertEquals("[10.0.0.1, 127.0.0.1, 200.0.0.1]", list.toString());
    }

    @Test
    public void headersComeOutInOrderEndingInABlankLine() {
        HttpHeaderList list = new HttpHeaderList();
        // An empty list still builds the blank line that ends a head.
        assertEquals("\r\n", list.build());
        list.add(new HttpHeader("Host", "example.org"));
        list.add(new HttpHeader("Content-Length", "0"));
        assertEquals("Host: example.org\r\nContent-Length: 0\r\n\r\n", list.build());
    }

    @Test
    public void connectProxyServerAnswersAndClosesEachConnection() throws Exception {
        // Port 0 asks the OS for a free port, which getLocalPort reads back.
        ConnectProxyServer proxy = new ConnectProxyServer("127.0.0.1", 0, true);
        proxy.start();
        for (int i = 0; i < 2; i++) {
            try (Socket socket = new Socket("127.0.0.1", proxy.getLocalPort())) {
                socket.setSoTimeout(5000);
                // The reply is exactly 26 bytes, so readBytes takes all of it. Running the loop
                // twice shows the server keeps accepting after closing a connection.
                assertEquals("HTTP/1.1 200 CONNECTED\r\n\r\n",
                        new String(StreamUtils.readBytes(socket.getInputStream(), 26)));
                // and then closes it
                assertEquals(-1, socket.getInputStream().read());
            }
        }
    }

    @Test
    public void uploadStreamSendsEveryByteAcrossItsBodies() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            int port = answer("HTTP/1.1 200 OK\r\nContent-Length: 1\r\n\r\n");
            // port serves a single 200 reply; the upload bodies arrive at server, which is set as
            // the target.
            HttpTunnel tunnel = new HttpTunnel("127.0.0.1", port, socket -> true);
            tunnel.connect();
            tunnel.setTarget("127.0.0.1", server.getLocalPort());
            OutputStream upload = tunnel.getOutputStream();
            // a single byte as the first write opens the upload request and counts against it
            upload.write('a');
            ((HttpTunnel.UploadStream) upload).remaining = 2;
            // a write longer than the rest of the body goes on in the next request
            upload.write("bcde".getBytes());
            server.setSoTimeout(5000);
            // Bodies arrive as separate connections, in order. 'a' plus 'bc' fill the first body,
            // since remaining was forced to 2 after 'a', and 'de' makes the second.
            for (String body : new String[] {"abc", "de"}) {
                InputStream in = server.accept().getInputStream();
                StreamUtils.readHeaders(in);
                assertEquals(body, new String(StreamUtils.readBytes(in, body.length())));
            }
        }
    }

    @Test
    public void proxyAnswersDecideTheConnection() throws Exception {
        // Three connections get these replies in turn: the first goes to the run with an injected
        // request, the second to a plain mode 0 connect, the third to mode 2.
        int port = answer(
                "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\nabcd\r\n0\r\n\r\n"
                        + "HTTP/1.1 200 Connection established\r\n\r\n",
                "HTTP/1.1 403 Forbidden\r\n\r\n",
                "HTTP/1.1 403 Forbidden\r\n\r\n");
        // an injected request's chunked response is skipped before the answer to the payload
        new ServerConnector(null).connect(config(port, 0)
                .put("using_http_headers", "1").put("http_inject_method", "1")
                .put("http_headers", "GET / HTTP/1.1[crlf]Host: [host][crlf][crlf]"));
        // A 403 from the proxy comes out as an IOException whose message starts with HTTP Proxy
        // Error.
        IOException refused = assertThrows(IOException.class,
                () -> new ServerConnector(null).connect(config(port, 0)));
        assertTrue(refused.getMessage(), refused.getMessage().startsWith("HTTP Proxy Error"));
        assertThrows(IOException.class, () -> new ServerConnector(null).connect(config(port, 2)));
    }

    private static JSONObject config(int proxyPort, int mode) throws Exception {
        // The responder never forwards anything to server_port.
        return new JSONObject().put("connection_mode", mode)
                .put("server_host", "127.0.0.1").put("server_port", 9)
                .put("using_proxy", "1").put("proxy_host", "127.0.0.1").put("proxy_port", proxyPort);
    }

    // a proxy on loopback that reads one request on each connection and gives it the next reply
    private static int answer(String... replies) throws IOException {
        ServerSocket server = new ServerSocket(0);
        Thread thread = new Thread(() -> {
            // try-with-resources closes the listener after the last reply or on a failure; the
            // daemon flag keeps the thread from holding the JVM open.
            try (server) {
                for (String reply : replies) {
                    Socket socket = server.accept();
                    StreamUtils.readHeaders(socket.getInputStream());
                    socket.getOutputStream().write(reply.getBytes());
                }
            } catch (IOException ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }
}
