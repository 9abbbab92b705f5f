/*
 * Only records the session, addresses, routes and DNS servers, and establish() returns a
 * descriptor on a new temporary file rather than on a TUN interface, storing this builder in
 * latest.
 */
package com.prinofen.netbridge;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the TUN device: a Robolectric shadow of VpnService.Builder (listed in
 * robolectric.properties) that records the interface's settings. establish() opens a file that
 * stands for the interface: what is written into it is read as packets from the phone, and the
 * packets that the app writes back are appended to it.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    // the builder whose interface was established last
    static volatile ShadowVpnBuilder latest;

    @RealObject
    private VpnService.Builder builder;
    String session;
    final List<String> addresses = new ArrayList<>();
    final List<String> routes = new ArrayList<>();
    final List<String> dnsServers = new ArrayList<>();
    File tunFile;

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        tunFile = File.createTempFile("tun", ".dev");
        tunFile.deleteOnExit();
        latest = this;
        return ParcelFileDescriptor.open(tunFile, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
