/*
 * Handles the connect button according to its label. "CONNECT" validates the trimmed credentials,
 * saves them with three spinner positions to shared preferences, and requests VPN consent;
 * "DISCONNECT" or any other label calls disconnect() on a new thread.
 */
package com.prinofen.netbridge;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.view.View;

class ConnectClickListener implements View.OnClickListener {
    final MainActivity activity;

    ConnectClickListener(MainActivity act) {
        activity = act;
    }
    @Override
    public void onClick(View v) {
        String user, pass;
        if (activity.connectButton.getText().equals("CONNECT")) {
            user = activity.usernameInput.getText().toString().trim();
            pass = activity.passwordInput.getText().toString().trim();
            // Checks stop at the first empty field, so no password error is shown while the
            // username is missing, and an error is cleared only once its field passes.
            if (user.isEmpty()) {
                activity.usernameLayout.setError("please enter username");
                return;
            }
            activity.usernameLayout.setError(null);
            if (pass.isEmpty()) {
                activity.passwordLayout.setError("please enter password");
                return;
            }
            activity.passwordLayout.setError(null);

            SharedPreferences.Editor editor = activity.prefs.edit();
            editor.putString("KEY_ENTRY_USERNAME", user);
            editor.putString("KEY_ENTRY_PASSWORD", pass);
            editor.putInt("KEY_SELECTED_TWEAK_1", activity.tweakSpinner.getSelectedItemPosition());
            editor.putInt("KEY_SELECTED_SERVER", activity.serverSpinner.getSelectedItemPosition());
            editor.putInt("KEY_SELECTED_DIRECT", activity.directSpinner.getSelectedItemPosition());
            editor.apply();

            // prepare returns null when consent is already granted; then onActivityResult is
            // called directly with the same request code 11011 and RESULT_OK, so both paths
            // continue in one place.
            Intent intent = VpnService.prepare(activity);
            if (intent != null) {
                activity.startActivityForResult(intent, 11011);
            } else {
                activity.onActivityResult(11011, Activity.RESULT_OK, null);
            }
        } else if (activity.connectButton.getText().equals("DISCONNECT")) {
            new Thread(new DisconnectRunnable(this)).start();
        } else {
            new Thread(new RestartRunnable(this)).start();
        }
    }
}
