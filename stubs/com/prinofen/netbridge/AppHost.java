/*
 * Drives MainActivity under Robolectric, both for the tests and for a command-line run whose
 * arguments reach the JUnit-run method through a system property. launch must come first. It
 * starts the local VPN server once per JVM, and the proxy process only when nothing answers on its
 * port. It then registers the service binding and idles the main looper. The later steps only
 * poll: waitFor idles the looper every 20 ms and fails after 20 s with the current screen, settle
 * waits for the progress dialog to close, and echo compares TUN file lengths before and after.
 */
package com.prinofen.netbridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for Android as NetBridge's host, under Robolectric. It starts what the app's data file
 * points at (VpnServerStandIn on 127.0.0.1:18443 and Debian's tinyproxy on 127.0.0.1:18888),
 * launches the launcher activity MainActivity, and does Android's part around it: it creates
 * MyVPNService for the activity's bindService and answers the VPN consent request. The tests drive
 * the app through the same methods.
 *
 * With no arguments it prints the screen. With USERNAME PASSWORD ENTRY it plays one user's
 * session: it types them, picks the entry, taps CONNECT, grants consent and prints the screen's
 * status as it changes; once connected it writes one IP packet into the TUN stand-in and prints
 * what the app wrote back into it, then taps DISCONNECT and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    static final int SERVER_PORT = 18443;
    static final int PROXY_PORT = 18888;
    // an ICMP echo request from the address that the server hands out to 1.1.1.1
    static final byte[] PACKET = {0x45, 0, 0, 28, 0, 0, 0x40, 0, 64, 1, 0, 0, 10, 8, 0, 2,
            1, 1, 1, 1, 8, 0, (byte) 0xf7, (byte) 0xff, 0, 0, 0, 0};
    static VpnServerStandIn server;
    static boolean verbose;
    // what verbose printed last
    private static String shown = "";

    public static void main(String[] args) {
        System.setProperty("netbridge.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        verbose = true;
        String[] args = System.getProperty("netbridge.args", "").split("\n");
        MainActivity activity = launch();
        System.out.println(screen(activity));
        if (args.length < 3) {
            return;
        }
        System.out.println("\nconnecting as " + args[0] + " with " + args[2]);
        connect(activity, args[0], args[1], args[2]);
        settle(activity);
        if (activity.connectButton.getText().equals("DISCONNECT")) {
            System.out.println("packet written into the TUN device: " + AesDecryptor.toHex(PACKET));
            System.out.println("packet the app wrote back into it:  " + AesDecryptor.toHex(echo(activity, PACKET)));
            activity.connectButton.performClick();
            waitFor(activity, () -> activity.connectButton.getText().equals("CONNECT"));
        }
        System.out.println("\n" + screen(activity));
    }

    static void startStandIns() throws Exception {
        if (server == null) {
            server = new VpnServerStandIn(SERVER_PORT);
        }
        if (!listening(PROXY_PORT)) {
            File conf = File.createTempFile("tinyproxy", ".conf");
            conf.deleteOnExit();
            Files.write(conf.toPath(), ("Port " + PROXY_PORT
                    + "\nListen 127.0.0.1\nAllow 127.0.0.1\nTimeout 600\n").getBytes());
            Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.getPath())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            Runtime.getRuntime().addShutdownHook(new Thread(proxy::destroy));
            for (int i = 0; i < 100 && !listening(PROXY_PORT); i++) {
                Thread.sleep(50);
            }
        }
    }

    private static boolean listening(int port) {
        try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Creates MyVPNService for bindService, as Android does, and opens the launcher activity.
     */
    static MainActivity launch() throws Exception {
        startStandIns();
        Application app = RuntimeEnvironment.getApplication();
        MyVPNService service = Robolectric.setupService(MyVPNService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyVPNService.class),
                service.onBind(new Intent(app, MyVPNService.class)));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Types the credentials, picks the entry, taps CONNECT and grants the VPN consent it asks for.
     */
    static void connect(MainActivity activity, String user, String pass, String entry) {
        activity.usernameInput.setText(user);
        activity.passwordInput.setText(pass);
        int direct = indexOf(activity.directSpinner, entry);
        int tweak = indexOf(activity.tweakSpinner, entry);
        if (direct < 0 && tweak < 0) {
            throw new IllegalArgumentException("no entry named " + entry);
        }
        (direct >= 0 ? activity.directRadio : activity.tweaksRadio).setChecked(true);
        (direct >= 0 ? activity.directSpinner : activity.tweakSpinner).setSelection(Math.max(direct, tweak));
        activity.connectButton.performClick();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
    }

    private static int indexOf(Spinner spinner, String entry) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(entry)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Waits until the activity's first connect has ended in connected or disconnected.
     */
    static void settle(MainActivity activity) throws InterruptedException {
        waitFor(activity, () -> activity.progressDialog != null && !activity.progressDialog.isShowing());
    }

    /**
     * Runs the main looper until the condition holds; verbose, it prints each change of the screen.
     */
    static void waitFor(MainActivity activity, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; the screen shows:\n" + screen(activity));
            }
            shadowOf(Looper.getMainLooper()).idle();
            String now = "[" + activity.connectButton.getText() + "] " + activity.statusText.getText()
                    + (activity.progressDialog != null && activity.progressDialog.isShowing() ? " (Connecting...)" : "");
            if (verbose && !now.equals(shown)) {
                System.out.println(now);
            }
            shown = now;
        }
    }

    /**
     * Writes a packet into the TUN stand-in and returns what the app writes back into it.
     */
    static byte[] echo(MainActivity activity, byte[] packet) throws Exception {
        File tun = ShadowVpnBuilder.latest.tunFile;
        long start = tun.length();
        try (FileOutputStream out = new FileOutputStream(tun, true)) {
            out.write(packet);
        }
        waitFor(activity, () -> tun.length() >= start + 2L * packet.length);
        byte[] all = Files.readAllBytes(tun.toPath());
        return Arrays.copyOfRange(all, (int) start + packet.length, all.length);
    }

    static String screen(MainActivity activity) {
        return "Username: " + field(activity.usernameInput)
                + "\nPassword: " + "*".repeat(activity.passwordInput.length()) + error(activity.passwordLayout)
                + "\nServer:   " + spinner(activity.serverSpinner)
                + "\n" + radio(activity.directRadio) + spinner(activity.directSpinner)
                + "\n" + radio(activity.tweaksRadio) + spinner(activity.tweakSpinner)
                + "\n[" + activity.connectButton.getText() + "]"
                + "\nStatus:   " + activity.statusText.getText();
    }

    private static String field(TextView view) {
        return view.getText() + error(view);
    }

    private static String error(TextView view) {
        return view.getError() == null ? "" : "  (error: " + view.getError() + ")";
    }

    private static String radio(RadioButton radio) {
        return (radio.isChecked() ? "(o) " : "( ) ") + radio.getText() + ": ";
    }

    // the entries, the selected one in brackets
    private static String spinner(Spinner spinner) {
        Adapter adapter = spinner.getAdapter();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            out.append(i > 0 ? " | " : "").append(i == spinner.getSelectedItemPosition() ? "[" + item + "]" : item);
        }
        return out + (spinner.isEnabled() ? "" : "  (disabled)");
    }
}
