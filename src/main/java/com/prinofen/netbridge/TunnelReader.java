/*
 * Runs on its own thread. Each read from tunnelInput becomes one chunk written to serverOutput,
 * until the thread is interrupted or a read or write fails.
 */
package com.prinofen.netbridge;

/**
 * Sends the packets read from the VPN interface to the server, each as a chunk: its size in hex,
 * CRLF, then the packet.
 */
class TunnelReader implements Runnable {
    final TunnelConnection tunnel;

    TunnelReader(TunnelConnection tunnel) {
        this.tunnel = tunnel;
    }

    @Override
    public void run() {
        byte[] data = new byte[32768];
        try {
            while (!Thread.currentThread().isInterrupted()) {
                int dataLen = tunnel.tunnelInput.read(data);
                // An empty read waits 100 ms before trying again instead of spinning.
                if (dataLen <= 0) {
                    Thread.sleep(100);
                    continue;
                }
                // A 28-byte packet gets the header "1c\r\n". Header and packet go into one array
                // so that a single write under writeLock keeps them together.
                byte[] header = (Integer.toHexString(dataLen) + "\r\n").getBytes();
                byte[] chunk = new byte[header.length + dataLen];
                System.arraycopy(header, 0, chunk, 0, header.length);
                System.arraycopy(data, 0, chunk, header.length, dataLen);
                synchronized (tunnel.writeLock) {
                    tunnel.serverOutput.write(chunk);
                    tunnel.serverOutput.flush();
                }
            }
        } catch (Exception ignored) {
            // interrupted, or the tunnel or the server stream was closed
        }
    }
}
