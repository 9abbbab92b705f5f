/*
 * Runnable that reaches the activity through the dialog listener's owner and calls disconnect().
 */
package com.prinofen.netbridge;

class StopTaskRunnable implements Runnable {
    final DialogClickListener owner;

    StopTaskRunnable(DialogClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.owner.activity.disconnect();
    }
}
