/*
 * Pulls only the Content-Length value out of a raw CRLF-separated HTTP response head, so callers
 * can tell how many body bytes follow it.
 */
package com.prinofen.netbridge;

class HttpResponse {
    private int contentLength = -1;

    /**
     * Reads the Content-Length of a response head; it stays -1 when the head has none.
     */
    static HttpResponse parse(String headers) {
        HttpResponse response = new HttpResponse();
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            // The name is trimmed and matched in any case, so "content-length : 42" yields 42. A
            // later duplicate overwrites an earlier one, and a non-numeric value throws
            // NumberFormatException.
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                response.contentLength = Integer.parseInt(line.substring(colon + 1).trim());
            }
        }
        return response;
    }

    boolean hasBody() {
        return contentLength > 0;
    }

    int getContentLength() {
        return contentLength;
    }
}
