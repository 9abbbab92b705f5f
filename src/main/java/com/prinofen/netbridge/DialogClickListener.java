/*
 * Dialog button handler that starts disconnect() on a new thread through StopTaskRunnable, then
 * dismisses the activity's progress dialog if it is still showing.
 */
package com.prinofen.netbridge;

import android.content.DialogInterface;

class DialogClickListener implements DialogInterface.OnClickListener {
    final MainActivity.ConnectionStateReceiver owner;

    DialogClickListener(MainActivity.ConnectionStateReceiver owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        new Thread(new StopTaskRunnable(this)).start();
        if (owner.activity.progressDialog.isShowing()) {
            owner.activity.progressDialog.dismiss();
        }
    }
}
