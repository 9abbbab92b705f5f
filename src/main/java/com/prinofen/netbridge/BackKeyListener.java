/*
 * Dialog key listener that consumes the Back key, so a dialog using it is not dismissed by Back,
 * while every other key passes through.
 */
package com.prinofen.netbridge;

import android.content.DialogInterface;
import android.view.KeyEvent;

class BackKeyListener implements DialogInterface.OnKeyListener {
    final MainActivity.ConnectionStateReceiver owner;

    BackKeyListener(MainActivity.ConnectionStateReceiver owner) {
        this.owner = owner;
    }
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
