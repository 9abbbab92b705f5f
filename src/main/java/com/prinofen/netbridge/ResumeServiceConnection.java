/*
 * Binding callback for restoring the screen. On bind it stores the VPN binder and gives it the
 * activity, then shows the connected UI if the service reports connecting and the disconnected UI
 * otherwise, passing false to each, before marking the service bound. Unlike the connect path, it
 * starts no connection.
 */
package com.prinofen.netbridge;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class ResumeServiceConnection implements ServiceConnection {
    final MainActivity activity;

    ResumeServiceConnection(MainActivity act) {
        activity = act;
    }
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.vpnService = (MyVPNService.VpnBinder) service;
        activity.vpnService.setContext(activity);

        if (activity.vpnService.isConnecting()) {
            activity.setConnectedUi(false);
        } else {
            activity.setDisconnectedUi(false);
        }
        activity.serviceBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.vpnService = null;
        activity.serviceBound = false;
    }
}
