/*
 * Runs when the tweaks radio changes, and acts on the radio's current state rather than on the
 * isChecked argument. When the radio is checked it enables the tweak spinner; otherwise it
 * disables the spinner and saves nothing.
 */
package com.prinofen.netbridge;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

class TweaksCheckListener implements CompoundButton.OnCheckedChangeListener {
    final MainActivity activity;

    TweaksCheckListener(MainActivity act) {
        activity = act;
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecks the other radio by hand so that only one mode stays selected. Mode 1 is saved
        // only when this radio is checked.
        if (activity.tweaksRadio.isChecked()) {
            activity.tweakSpinner.setEnabled(true);
            activity.directRadio.setChecked(false);
            SharedPreferences.Editor editor = activity.prefs.edit();
            editor.putInt("KEY_SELECTED_MODE", 1);
            editor.apply();
        } else {
            activity.tweakSpinner.setEnabled(false);
        }
    }
}
