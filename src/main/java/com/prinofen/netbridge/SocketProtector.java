/*
 * One-method callback passed to network code; like VpnService.protect, it returns whether it
 * succeeded.
 */
package com.prinofen.netbridge;

import java.net.Socket;

/**
 * Keeps a socket's traffic out of the VPN, as VpnService.protect does.
 */
public interface SocketProtector {
    boolean protect(Socket socket);
}
