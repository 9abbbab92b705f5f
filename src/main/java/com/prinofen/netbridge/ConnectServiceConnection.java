/*
 * Binding callback for the connect path. On bind it stores the VPN binder in the activity, gives
 * it the activity as context, starts connect() and then marks the service bound; on unbind it
 * clears both.
 */
package com.prinofen.netbridge;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class ConnectServiceConnection implements ServiceConnection {
    final MainActivity activity;

    ConnectServiceConnection(MainActivity act) {
        activity = act;
    }
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.vpnService = (MyVPNService.VpnBinder) service;
        activity.vpnService.setContext(activity);
        activity.connect();
        activity.serviceBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.vpnService = null;
        activity.serviceBound = false;
    }
}
