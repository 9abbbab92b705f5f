/*
 * Immutable name and value pair for one HTTP header line.
 */
package com.prinofen.netbridge;

public class HttpHeader {
    final String name;
    final String value;

    public HttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
