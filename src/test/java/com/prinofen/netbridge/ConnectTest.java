/*
 * Runs one end-to-end session for each listed entry through AppHost, against the local server and
 * proxy. Each run connects, checks the UI and the VPN builder's settings, echoes one packet
 * through the TUN file, then disconnects.
 */
package com.prinofen.netbridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Connects over each entry of the data file, relays a packet both ways and disconnects.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ConnectTest {
    private final String entry;

    public ConnectTest(String entry) {
        this.entry = entry;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> entries() {
        // Each name must match a spinner item exactly, or AppHost.connect throws
        // IllegalArgumentException; the name also labels the case.
        return Arrays.asList(new Object[][] {
                {"Channel"}, {"HTTP proxy"}, {"Reverse proxy"}, {"Custom payload"},
                {"Payload with injection"}, {"Channel, mangled"}, {"HTTP tunnel"},
                {"HTTP tunnel via proxy"}, {"Socket"}, {"Socket via proxy"}});
    }

    @Test
    public void connectsRelaysAndDisconnects() throws Exception {
        MainActivity activity = AppHost.launch();
        AppHost.connect(activity, "alice", "secret", entry);
        // settle returns once the progress dialog has closed, so the checks below see the finished
        // connect.
        AppHost.settle(activity);
        assertEquals("DISCONNECT", activity.connectButton.getText().toString());
        assertEquals("Logged in", activity.statusText.getText().toString());
        ShadowVpnBuilder tun = ShadowVpnBuilder.latest;
        assertEquals("10.8.0.2@netbridge", tun.session);
        assertEquals(List.of("10.8.0.2/32"), tun.addresses);
        // only the entry with google_dns sets the DNS servers
        assertEquals(entry.equals("Channel, mangled") ? List.of("8.8.8.8", "8.8.4.4") : List.of(),
                tun.dnsServers);
        // echo appends the packet to the TUN file and waits for that many bytes more, so a match
        // shows the packet came back unchanged.
        assertArrayEquals(AppHost.PACKET, AppHost.echo(activity, AppHost.PACKET));

        activity.connectButton.performClick();
        AppHost.waitFor(activity, () -> activity.connectButton.getText().equals("CONNECT"));
        assertFalse(activity.vpnService.isConnecting());
    }
}
