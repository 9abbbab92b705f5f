/*
 * Checks the session lifecycle against the shared local server, whose behaviour each test switches
 * through AppHost.server's fields. It covers refused logins, sessions ended by the server,
 * cancelling while connecting, rebinding from a new activity, keep-alives, and the encrypted login
 * with its routes.
 */
package com.prinofen.netbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @After
    public void resetServer() {
        // AppHost.server is static and created once, so a flag left set would carry into later
        // tests.
        AppHost.server.refuseLogins = false;
        AppHost.server.holdLogins = false;
    }

    private static String button(MainActivity activity) {
        return activity.connectButton.getText().toString();
    }

    private static void disconnect(MainActivity activity) throws Exception {
        activity.connectButton.performClick();
        AppHost.waitFor(activity, () -> button(activity).equals("CONNECT"));
    }

    @Test
    public void refusedLoginShowsItsMessageAndNoVpn() throws Exception {
        MainActivity activity = AppHost.launch();
        AppHost.server.refuseLogins = true;
        // Cleared so that a null afterwards shows no VPN builder was used in this test.
        ShadowVpnBuilder.latest = null;
        AppHost.connect(activity, "alice", "wrong", "Socket");
        AppHost.settle(activity);
        assertEquals("CONNECT", button(activity));
        assertEquals("Login refused", activity.statusText.getText().toString());
        assertNull(ShadowVpnBuilder.latest);
    }

    @Test
    public void serverEndingTheSessionIsShown() throws Exception {
        MainActivity activity = AppHost.launch();
        // the server's "xx" chunk, then a connection dropped between chunks and in one
        for (String ending : new String[] {"xx\r\n", "", "ff\r\nab"}) {
            // The same activity reconnects each round, so each ending must leave it able to
            // connect again.
            AppHost.connect(activity, "alice", "secret", "Channel");
            AppHost.waitFor(activity, () -> button(activity).equals("DISCONNECT"));
            AppHost.server.endSessions(ending);
            AppHost.waitFor(activity, () -> button(activity).equals("CONNECT"));
            // Only the xx case checks the termination message; the dropped connections are checked
            // only by the button going back to CONNECT.
            if (ending.startsWith("xx")) {
                assertEquals("Connection Terminated By Server!", activity.statusText.getText().toString());
            }
        }
    }

    @Test
    public void connectingIsCancelledByTheDialogOrTheButtonButNotByBack() throws Exception {
        MainActivity activity = AppHost.launch();
        AppHost.server.holdLogins = true;
        for (int i = 0; i < 2; i++) {
            // Cleared each round so the wait sees this round's login reach the server, not the
            // previous one.
            AppHost.server.lastLogin = null;
            AppHost.connect(activity, "alice", "secret", "Channel");
            AppHost.waitFor(activity, () -> AppHost.server.lastLogin != null
                    && activity.progressDialog != null && activity.progressDialog.isShowing());
            assertEquals("CANCEL", button(activity));
            if (i == 0) {
                // A full back press and release must leave the dialog up. In this round the
                // dialog's negative button cancels; in the next, the connect button, then labelled
                // CANCEL, does.
                activity.progressDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.progressDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                assertTrue(activity.progressDialog.isShowing());
                activity.progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            } else {
                activity.connectButton.performClick();
            }
            AppHost.waitFor(activity, () -> button(activity).equals("CONNECT") && !activity.progressDialog.isShowing());
            assertFalse(activity.vpnService.isConnecting());
            // A cancel leaves the status empty, unlike a refused login.
            assertEquals("", activity.statusText.getText().toString());
        }
    }

    @Test
    public void comingBackShowsTheConnectedService() throws Exception {
        MainActivity activity = AppHost.launch();
        AppHost.connect(activity, "alice", "secret", "Channel");
        AppHost.settle(activity);
        // A second, freshly built activity binds to the same running service and must show its
        // connected state without any tap.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.waitFor(again, () -> button(again).equals("DISCONNECT"));
        disconnect(again);
    }

    @Test
    public void idleSocketSendsKeepAlives() throws Exception {
        MainActivity activity = AppHost.launch();
        AppHost.connect(activity, "alice", "secret", "Socket");
        AppHost.settle(activity);
        // Counting from the current total means only keep-alives sent after connecting are
        // counted.
        int before = AppHost.server.keepAlives.get();
        AppHost.waitFor(activity, () -> AppHost.server.keepAlives.get() > before);
        assertEquals("DISCONNECT", button(activity));
        disconnect(activity);
    }

    @Test
    public void mangledLoginCarriesTheKeyAndRoutesLeaveOutTheBypassRanges() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // A fresh key pair lets the test decrypt the login the server received; finally puts the
        // shipped key back.
        CryptoTest.useRsaKey(pair.getPublic());
        try {
            MainActivity activity = AppHost.launch();
            AppHost.connect(activity, "alice", "secret", "Channel, mangled");
            AppHost.settle(activity);
            JSONObject login = new JSONObject(CryptoTest.rsaDecrypt(pair, AppHost.server.lastLogin));
            assertEquals("alice", login.getString("u"));
            assertEquals("secret", login.getString("p"));
            // k and v are 32 upper-case hex digits each, the shape toHex gives 16 bytes.
            assertTrue(login.getString("k").matches("[0-9A-F]{32}"));
            assertTrue(login.getString("v").matches("[0-9A-F]{32}"));

            List<String> routes = ShadowVpnBuilder.latest.routes;
            for (String bypassed : new String[] {"10.1.2.3", "192.168.1.5", "127.0.0.1", "8.8.8.8"}) {
                assertFalse(bypassed, routed(routes, bypassed));
            }
            assertTrue(routed(routes, "1.1.1.1"));
            disconnect(activity);
        } finally {
            CryptoTest.useRsaKey(null);
        }
    }

    private static boolean routed(List<String> routes, String address) {
        for (String route : routes) {
            String[] parts = route.split("/");
            int prefix = Integer.parseInt(parts[1]);
            // Java uses only the low five bits of an int shift count, so -1 << 32 would stay -1;
            // that is why /0 is special-cased to 0. For example, /24 gives -1 << 8, which is
            // 0xFFFFFF00.
            int mask = prefix == 0 ? 0 : -1 << (32 - prefix);
            if ((new IpAddress(parts[0]).toInt() & mask) == (new IpAddress(address).toInt() & mask)) {
                return true;
            }
        }
        return false;
    }
}
