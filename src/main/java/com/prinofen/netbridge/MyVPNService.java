/*
 * Android VPN service that runs one TunnelConnection per connect request on its own thread and
 * reports each stage by a broadcast limited to this package. The system's VPN binding gets the
 * platform binder, while the app's own binds get VpnBinder, which offers connect with a JSON
 * config and disconnect. The tunnel field links the two sides: connect stores the new connection
 * before starting the thread, disconnect reads it, and the thread clears it when the run ends.
 */
package com.prinofen.netbridge;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

import org.json.JSONObject;

/**
 * Runs one TunnelConnection at a time on a worker thread and tells the screen's
 * ConnectionStateReceiver how it goes with broadcasts of ACTION_STATE.
 */
public class MyVPNService extends VpnService implements SocketProtector, VpnBuilderProvider {
    static final String ACTION_STATE = "com.prinofen.netbridge.STATE";

    private final VpnBinder binder = new VpnBinder();
    /**
     * Starts as the service itself. setContext can swap in another Context, which then sends all
     * state broadcasts.
     */
    private Context context = this;
    /**
     * Volatile because binder calls write it and the worker thread reads and clears it.
     */
    private volatile TunnelConnection tunnel;

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with VpnService.SERVICE_INTERFACE and must get the platform binder.
        // Every other bind gets VpnBinder.
        if (intent != null && SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return binder;
    }

    @Override
    public Builder getBuilder() {
        return new Builder();
    }

    private void sendState(String state, String message) {
        context.sendBroadcast(new Intent(ACTION_STATE)
                .setPackage(context.getPackageName())
                .putExtra("state", state)
                .putExtra("message", message));
    }

    public class VpnBinder extends Binder {

        void setContext(Context context) {
            MyVPNService.this.context = context;
        }

        /**
         * True from connect until the worker thread finishes, not only while connecting.
         */
        boolean isConnecting() {
            return tunnel != null;
        }

        void connect(final JSONObject config) {
            final TunnelConnection connection = new TunnelConnection(MyVPNService.this, MyVPNService.this);
            connection.setStatusListener(message -> sendState("message", message));
            connection.setConnectionListener(() -> sendState("connected", null));
            // Stored before the thread starts, so a disconnect() right after connect() still
            // reaches this connection.
            tunnel = connection;
            sendState("connecting", null);
            new Thread(() -> {
                try {
                    connection.connect(config);
                } catch (Throwable e) {
                    // a disconnect while connecting breaks the connection; that is no error
                    if (!connection.terminated) {
                        sendState("message", e.toString());
                    }
                } finally {
                    // also closes the interface and the relay threads that a failed relay leaves
                    connection.disconnect();
                    // The field is cleared only if a newer connect has not replaced it, so an old
                    // run that is finishing cannot drop the newer tunnel.
                    if (tunnel == connection) {
                        tunnel = null;
                    }
                    // Sent after failures too, so the screen always returns to the disconnected
                    // state.
                    sendState("disconnected", null);
                }
            }).start();
        }

        void disconnect() {
            TunnelConnection connection = tunnel;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
