/*
 * Drives MainActivity under Robolectric through AppHost. It checks that saved choices are
 * restored, that the mode radios exclude each other, and that blank fields are caught before
 * connecting.
 */
package com.prinofen.netbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensWithWhatWasSaved() throws Exception {
        // Mode 1 checks the tweaks radio and disables the direct spinner. Direct 2 and tweak 3 are
        // spinner positions (HTTP tunnel and Payload with injection), and server 0 is Local
        // server.
        RuntimeEnvironment.getApplication().getSharedPreferences("netbridge", 0).edit()
                .putString("KEY_ENTRY_USERNAME", "alice").putString("KEY_ENTRY_PASSWORD", "secret")
                .putInt("KEY_SELECTED_SERVER", 0).putInt("KEY_SELECTED_DIRECT", 2)
                .putInt("KEY_SELECTED_TWEAK_1", 3).putInt("KEY_SELECTED_MODE", 1).apply();
        MainActivity activity = AppHost.launch();
        // Six stars, one for each character of the saved password.
        assertEquals("Username: alice\nPassword: ******\nServer:   [Local server]\n"
                + "( ) Direct: Channel | Channel, mangled | [HTTP tunnel] | Socket  (disabled)\n"
                + "(o) Tweaks: HTTP proxy | Reverse proxy | Custom payload | [Payload with injection]"
                + " | HTTP tunnel via proxy | Socket via proxy\n[CONNECT]\nStatus:   ", AppHost.screen(activity));
    }

    @Test
    public void eachModeRadioUnchecksTheOtherAndIsSaved() throws Exception {
        MainActivity activity = AppHost.launch();
        // The tweaks click goes through TweaksCheckListener; the direct click below checks the
        // reverse path, which saves mode 0.
        activity.tweaksRadio.performClick();
        assertFalse(activity.directRadio.isChecked());
        assertFalse(activity.directSpinner.isEnabled());
        assertTrue(activity.tweakSpinner.isEnabled());
        assertEquals(1, activity.prefs.getInt("KEY_SELECTED_MODE", -1));
        activity.directRadio.performClick();
        assertFalse(activity.tweaksRadio.isChecked());
        assertTrue(activity.directSpinner.isEnabled());
        assertFalse(activity.tweakSpinner.isEnabled());
        assertEquals(0, activity.prefs.getInt("KEY_SELECTED_MODE", -1));
    }

    @Test
    public void blankFieldsShowTheirErrorAndStop() throws Exception {
        MainActivity activity = AppHost.launch();
        // Whitespace alone counts as blank.
        activity.usernameInput.setText("  ");
        activity.passwordInput.setText("secret");
        activity.connectButton.performClick();
        assertEquals("please enter username", activity.usernameLayout.getError().toString());
        activity.usernameInput.setText("alice");
        activity.passwordInput.setText("");
        activity.connectButton.performClick();
        // The username error is cleared on the next attempt once the field is filled.
        assertNull(activity.usernameLayout.getError());
        assertEquals("please enter password", activity.passwordLayout.getError().toString());
        // Nothing past validation ran: no consent request was started and no credentials were
        // saved.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(activity.prefs.contains("KEY_ENTRY_USERNAME"));
    }
}
