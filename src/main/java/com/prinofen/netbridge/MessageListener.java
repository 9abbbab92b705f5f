/*
 * Callback interface that receives one string message per call.
 */
package com.prinofen.netbridge;

public interface MessageListener {
    void onMessage(String message);
}
