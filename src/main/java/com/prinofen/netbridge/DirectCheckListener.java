/*
 * Reacts to the Direct radio changing. When it is checked, it enables the Direct spinner, unchecks
 * the Tweaks radio and saves mode 0 in the activity's preferences. When it is unchecked, it only
 * disables that spinner.
 */
package com.prinofen.netbridge;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

class DirectCheckListener implements CompoundButton.OnCheckedChangeListener {
    final MainActivity activity;

    DirectCheckListener(MainActivity act) {
        activity = act;
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecks the other radio by hand so that only one mode stays selected. Mode 0 is saved
        // only when this radio is checked.
        if (activity.directRadio.isChecked()) {
            activity.directSpinner.setEnabled(true);
            activity.tweaksRadio.setChecked(false);
            // apply writes in the background. onCreate reads this key back to choose which radio
            // starts checked.
            SharedPreferences.Editor editor = activity.prefs.edit();
            editor.putInt("KEY_SELECTED_MODE", 0);
            editor.apply();
        } else {
            activity.directSpinner.setEnabled(false);
        }
    }
}
