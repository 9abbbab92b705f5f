/*
 * Main screen of the app. It loads the server, Direct and Tweak lists from assets/servers.json
 * into three spinners, restores the saved selections, credentials and mode from the "netbridge"
 * preferences, and wires up the radio, button and broadcast listeners. A result with request code
 * 11011 and RESULT_OK starts and binds MyVPNService. connect() merges the chosen entry, server and
 * credentials into one JSON config for the binder. ConnectionStateReceiver turns each broadcast
 * state into button text, a progress dialog or a status message.
 */
package com.prinofen.netbridge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class MainActivity extends Activity {
    Button connectButton;
    EditText usernameInput;
    EditText passwordInput;
    // the platform EditText shows its own error, so each field is its own layout
    EditText usernameLayout;
    EditText passwordLayout;
    TextView statusText;
    SharedPreferences prefs;
    Spinner serverSpinner;
    Spinner directSpinner;
    Spinner tweakSpinner;
    RadioButton directRadio;
    RadioButton tweaksRadio;
    ProgressDialog progressDialog;
    /**
     * Not assigned in this class. connect() dereferences it directly, while disconnect() allows it
     * to be null.
     */
    MyVPNService.VpnBinder vpnService;
    boolean serviceBound;
    // servers, and the Direct and Tweak entries, from assets/servers.json
    JSONObject servers;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
     * activity.
     */
    private final ConnectionStateReceiver receiver = new ConnectionStateReceiver(this);
    private final ServiceConnection resumeConnection = new ResumeServiceConnection(this);
    /**
     * Set only once a permission result arrives. onDestroy unbinds it only when it is non-null.
     */
    private ServiceConnection connectConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        connectButton = findViewById(R.id.connect_button);
        // Both names hold the same view, so an error set through the layout name shows on the
        // input.
        usernameInput = usernameLayout = findViewById(R.id.username);
        passwordInput = passwordLayout = findViewById(R.id.password);
        statusText = findViewById(R.id.status);
        serverSpinner = findViewById(R.id.server_spinner);
        directSpinner = findViewById(R.id.direct_spinner);
        tweakSpinner = findViewById(R.id.tweak_spinner);
        directRadio = findViewById(R.id.direct_radio);
        tweaksRadio = findViewById(R.id.tweaks_radio);
        prefs = getSharedPreferences("netbridge", MODE_PRIVATE);

        try (InputStream in = getAssets().open("servers.json")) {
            // The \A delimiter makes next() return the whole file as one token.
            servers = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            fill(serverSpinner, "servers", "KEY_SELECTED_SERVER");
            fill(directSpinner, "direct", "KEY_SELECTED_DIRECT");
            fill(tweakSpinner, "tweaks", "KEY_SELECTED_TWEAK_1");
        } catch (IOException | JSONException e) {
            // A missing or malformed asset is fatal, because the spinners and connect() both need
            // these lists.
            throw new IllegalStateException("servers.json", e);
        }
        usernameInput.setText(prefs.getString("KEY_ENTRY_USERNAME", ""));
        passwordInput.setText(prefs.getString("KEY_ENTRY_PASSWORD", ""));

        // Any saved mode other than 1, including the default 0 on first run, selects Direct.
        boolean tweaks = prefs.getInt("KEY_SELECTED_MODE", 0) == 1;
        directSpinner.setEnabled(!tweaks);
        tweakSpinner.setEnabled(tweaks);
        (tweaks ? tweaksRadio : directRadio).setChecked(true);
        directRadio.setOnCheckedChangeListener(new DirectCheckListener(this));
        tweaksRadio.setOnCheckedChangeListener(new TweaksCheckListener(this));

        connectButton.setOnClickListener(new ConnectClickListener(this));
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out. MyVPNService also limits its
        // broadcasts to this package.
        registerReceiver(receiver, new IntentFilter(MyVPNService.ACTION_STATE), RECEIVER_NOT_EXPORTED);
    }

    /**
     * Shows each entry's "name" from the named JSON array and restores the saved index stored
     * under key. For example, a saved 2 for "KEY_SELECTED_SERVER" selects the third server.
     */
    private void fill(Spinner spinner, String list, String key) throws JSONException {
        JSONArray entries = servers.getJSONArray(list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            names.add(entries.getJSONObject(i).getString("name"));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(prefs.getInt(key, 0));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // BIND_AUTO_CREATE creates the service if needed. Each bind here is paired with the unbind
        // in onPause.
        bindService(new Intent(this, MyVPNService.class), resumeConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        unbindService(resumeConnection);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        if (connectConnection != null) {
            unbindService(connectConnection);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request code with RESULT_OK goes on, so a refusal leaves the service
        // unstarted.
        if (requestCode == 11011 && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, MyVPNService.class);
            // startService keeps the service running after the binding ends.
            startService(intent);
            // An earlier connect binding is released first, so repeated results leave only one
            // bound.
            if (connectConnection != null) {
                unbindService(connectConnection);
            }
            connectConnection = new ConnectServiceConnection(this);
            bindService(intent, connectConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Builds the config from the selected server, the selected Direct or Tweak entry and the saved
     * credentials, and has the service connect with it.
     */
    void connect() {
        try {
            boolean tweaks = tweaksRadio.isChecked();
            // The spinner position indexes the same array that fill read, so the spinner order
            // matches the order in servers.json.
            JSONObject entry = servers.getJSONArray(tweaks ? "tweaks" : "direct")
                    .getJSONObject((tweaks ? tweakSpinner : directSpinner).getSelectedItemPosition());
            JSONObject server = servers.getJSONArray("servers")
                    .getJSONObject(serverSpinner.getSelectedItemPosition());
            // Copies the entry through its text so that the keys added below never change the
            // loaded servers object.
            JSONObject config = new JSONObject(entry.toString());
            config.put("server_host", server.getString("host"));
            config.put("server_port", server.getInt("port"));
            // Credentials come from the preferences, not from the text fields, so unsaved edits
            // are not used.
            config.put("username", prefs.getString("KEY_ENTRY_USERNAME", ""));
            config.put("password", prefs.getString("KEY_ENTRY_PASSWORD", ""));
            vpnService.connect(config);
        } catch (JSONException e) {
            // A missing key or a bad index shows the JSON error text instead of connecting.
            statusText.setText(e.getMessage());
        }
    }

    // called from worker threads
    void disconnect() {
        // The field is read once into a local, so a concurrent change cannot slip in between the
        // null check and the call.
        MyVPNService.VpnBinder service = vpnService;
        if (service != null) {
            service.disconnect();
        }
    }

    void setConnectedUi(boolean dismissProgress) {
        if (dismissProgress) {
            dismissProgress();
        }
        connectButton.setText("DISCONNECT");
    }

    void setDisconnectedUi(boolean dismissProgress) {
        if (dismissProgress) {
            dismissProgress();
        }
        connectButton.setText("CONNECT");
    }

    private void dismissProgress() {
        // The isShowing check stops a dialog that is already closed from being dismissed a second
        // time.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shows on the screen what MyVPNService broadcasts: connecting, connected, a message, the end.
     */
    static class ConnectionStateReceiver extends BroadcastReceiver {
        final MainActivity activity;

        ConnectionStateReceiver(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // String.valueOf turns a missing extra into "null", so it falls to default instead of
            // throwing inside the switch.
            switch (String.valueOf(intent.getStringExtra("state"))) {
                case "connecting":
                    activity.connectButton.setText("CANCEL");
                    // A new dialog is made for every "connecting" broadcast. The field keeps only
                    // the newest one, which is the one dismissProgress closes.
                    activity.progressDialog = new ProgressDialog(activity);
                    activity.progressDialog.setMessage("Connecting...");
                    activity.progressDialog.setOnKeyListener(new BackKeyListener(this));
                    activity.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "CANCEL",
                            new DialogClickListener(this));
                    activity.progressDialog.show();
                    break;
                case "connected":
                    activity.setConnectedUi(true);
                    break;
                case "disconnected":
                    activity.setDisconnectedUi(true);
                    break;
                default:
                    // Handles the "message" state, whose extra carries status or error text from
                    // the service.
                    activity.statusText.setText(intent.getStringExtra("message"));
            }
        }
    }
}
