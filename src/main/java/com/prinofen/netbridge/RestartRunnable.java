/*
 * Runnable that calls the activity's disconnect() on whatever thread runs it.
 */
package com.prinofen.netbridge;

class RestartRunnable implements Runnable {
    final ConnectClickListener owner;

    RestartRunnable(ConnectClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.activity.disconnect();
    }
}
