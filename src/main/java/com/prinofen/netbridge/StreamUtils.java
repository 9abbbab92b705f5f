/*
 * Blocking helpers that parse HTTP framing from a raw InputStream, mostly one byte at a time, so
 * no byte past what they need is consumed and the stream can go on to a body or the next chunk.
 */
package com.prinofen.netbridge;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

class StreamUtils {

    /**
     * Reads an HTTP head up to and including the blank line that ends it. Line ends before the
     * head, such as the CRLF after a chunked body, are skipped.
     */
    static String readHeaders(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b == -1) {
                throw new EOFException("end of stream in HTTP headers");
            }
            // CR and LF are dropped only while nothing has been kept; after the first kept byte
            // every byte is kept, so "\r\n\r\nHTTP/1.1 200 OK\r\n\r\n" returns from H onward. Each
            // byte becomes one char.
            if (head.length() > 0 || (b != '\r' && b != '\n')) {
                head.append((char) b);
            }
        }
        return head.toString();
    }

    static byte[] readBytes(InputStream in, long length) throws IOException {
        // length must fit in an int; one read may return fewer bytes than asked, hence the loop.
        byte[] buffer = new byte[(int) length];
        int read = 0;
        while (read < buffer.length) {
            int n = in.read(buffer, read, buffer.length - read);
            if (n == -1) {
                throw new EOFException();
            }
            read += n;
        }
        return buffer;
    }

    /**
     * Reads a line holding a chunk size in hex. Blank lines, such as the CRLF that ends an HTTP
     * chunk, are skipped. Returns -1 at the end of the stream.
     */
    static int readChunkSize(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        while (true) {
            int b = in.read();
            if (b == -1) {
                return -1;
            }
            if (b != '\n') {
                line.append((char) b);
            } else if (!line.toString().trim().isEmpty()) {
                // trim removes the CR left before the newline; a line that is not hex, such as
                // "xx", makes parseInt throw NumberFormatException.
                return Integer.parseInt(line.toString().trim(), 16);
            }
        }
    }
}
