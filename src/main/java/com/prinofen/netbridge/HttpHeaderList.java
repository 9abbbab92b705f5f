/*
 * Collects headers in insertion order and renders them as one HTTP header block.
 */
package com.prinofen.netbridge;

import java.util.ArrayList;
import java.util.List;

public class HttpHeaderList {

    private List<HttpHeader> headers;

    public HttpHeaderList() {
        headers = new ArrayList<>();
    }

    public String build() {
        StringBuilder header = new StringBuilder();
        for (HttpHeader h : headers) {
            header.append(String.format("%s: %s\r\n", h.name, h.value));
        }
        // The final CRLF ends the block, so one header Host/x gives "Host: x\r\n\r\n" and an empty
        // list gives just "\r\n".
        header.append("\r\n");
        return header.toString();
    }

    public void add(HttpHeader header) {
        headers.add(header);
    }
}
