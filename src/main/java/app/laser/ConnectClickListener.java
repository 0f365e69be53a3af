/*
 * Validates the typed address when Connecter is pressed, then rebuilds the activity as the laser
 * screen and starts a connection thread. Objects are wired in a fixed order: controller, link,
 * controller.session, key listeners, then the thread. Each object therefore exists before the next
 * one needs it.
 */
package app.laser;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import eu.cynero.laser.Accueil;

import java.util.Locale;

/** Validation de la connexion directe. */
public final class ConnectClickListener implements DialogInterface.OnClickListener {
public final Accueil activity;
public final EditText input;
public final BluetoothAdapter adapter;

public ConnectClickListener(final Accueil owner, final EditText editText, final BluetoothAdapter bluetoothAdapter) {
activity = owner;
input = editText;
adapter = bluetoothAdapter;
}

@Override public final void onClick(final DialogInterface dialog, final int which) {
final String address = normalizeAddress(input.getText().toString());
// normalizeAddress returns an empty string for malformed input, which fails this check and ends
// with a toast.
if (!BluetoothAdapter.checkBluetoothAddress(address)) {
Toast.makeText(activity, "Vérifiez les 12 caractères de la ligne BT-ADR",
Toast.LENGTH_LONG).show();
return;
}
// When Bluetooth is off, section 4 is shown instead of connecting.
if (!adapter.isEnabled()) {
activity.showSection(4);
return;
}
final BluetoothDevice device = adapter.getRemoteDevice(address);
// Existing resources and views are cleared before the laser screen is built in rootLayout.
activity.releaseResources();
activity.rootLayout.removeAllViews();
activity.section = 5;
final LinearLayout layout = activity.createHeader("Laser");
final LaserPanelView panel = new LaserPanelView(
activity, activity.ui, layout);
final LaserController controller = new LaserController(activity.ui, panel,
new AccueilAction(activity, 8));
activity.remoteController = controller;
activity.bluetoothConnector = new BluetoothLink(controller);
controller.session = activity.bluetoothConnector;
controller.connected = true;
// The six buttons get bits 0x20 down to 0x01; for example, k = 2 gives 0x08. They stay disabled
// until onDeviceText reports the laser online.
for (int k = 0; k < 6; k++) {
final int bit = 0x20 >> k;
final View button = controller.panel.buttons[k];
button.setEnabled(false);
button.setOnTouchListener(new KeyTouchListener(controller, bit));
}
final BluetoothLink connector = activity.bluetoothConnector;
// Kind 1 of ActionRunnable saves this device's address when it runs.
final ActionRunnable onConnected = new ActionRunnable(activity, device, 1);
(connector.thread = new Thread(new ConnectTask(connector, device, onConnected), "Liaison laser")).start();
}

private static String normalizeAddress(final String input) {
final String clean = input.trim().toUpperCase(Locale.ROOT);
// After upper-casing, accepts 12 hex digits, or six pairs separated by colon, space or hyphen.
if (!clean.matches("[0-9A-F]{12}|[0-9A-F]{2}([: -][0-9A-F]{2}){5}"))
return "";
// Strips the separators, then adds a colon after every pair but the last. For example,
// "0012ab34cd56" becomes "00:12:AB:34:CD:56".
return clean.replaceAll("[: -]", "").replaceAll("(.{2})(?!$)", "$1:");
}
}
