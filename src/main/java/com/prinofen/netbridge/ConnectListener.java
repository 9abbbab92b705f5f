/*
 * Callback interface with one no-argument method, onConnected, that returns nothing.
 */
package com.prinofen.netbridge;

public interface ConnectListener {
    void onConnected();
}
