/*
 * Tests the connection screen, section 4, and the remote control screen driven by LaserController.
 * The standin Laser is attached to the input and output streams of Robolectric's shadow Bluetooth
 * socket. The link runs on its own thread and times its loops by the clock that the main looper's
 * idleFor moves. advanceUntil therefore moves that clock in steps and sleeps in real time between
 * them, so the thread can react. The cases cover missing permission, Bluetooth turned off, the
 * address dialog, key presses, disconnecting, pausing and stopping, and frame errors.
 */
package eu.cynero.laser;

import static eu.cynero.laser.TestSupport.click;
import static eu.cynero.laser.TestSupport.findText;
import static eu.cynero.laser.TestSupport.grantLicence;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import app.laser.BluetoothLink;
import app.laser.LaserController;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Laser;

/** The connection screen and the remote control, against the laser stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private ActivityController<Accueil> activity;
    private Accueil accueil;
    private BluetoothAdapter adapter;

    @Before public void openConnection() throws Exception {
        // A granted licence keeps Accueil open on home, so the connection screen can be reached.
        grantLicence(RuntimeEnvironment.getApplication(), "client@example.com");
        adapter = BluetoothAdapter.getDefaultAdapter();
        activity = Robolectric.buildActivity(Accueil.class).setup();
        accueil = activity.get();
    }

    private void enableBluetooth() {
        // The permission and the adapter state must be set before the screen opens. The screen
        // shows the direct connection button only when both allow it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setEnabled(true);
        click(accueil.rootLayout, "Connecter le laser");
    }

    /** Advances the host's clock, which BluetoothLink's loops read, until done holds. */
    private static void advanceUntil(BooleanSupplier done) throws InterruptedException {
        // At most 1500 rounds of 25 ms, so 37.5 seconds of looper time, with a real sleep of 4 ms
        // in each round for the link thread.
        for (int i = 0; i < 1500; i++) {
            if (done.getAsBoolean()) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(4);
        }
        fail("not reached in time");
    }

    private AlertDialog openDialog() {
        click(accueil.rootLayout, "Connexion directe au laser");
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Types the address in the direct connection dialog, connects and puts a laser on the socket. */
    private Laser connect(String typed, String type) throws Exception {
        AlertDialog dialog = openDialog();
        ((EditText) shadowOf(dialog).getView()).setText(typed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted. The link then makes its socket on its own
        // thread, which the loop below waits for, up to 500 × 5 ms.
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothLink link = accueil.bluetoothConnector;
        for (int i = 0; i < 500 && link.socket == null; i++) Thread.sleep(5);
        // The laser reads what the app writes to the socket and answers through the socket's input
        // feeder; the type string is the name it reports.
        Laser laser = new Laser(shadowOf(link.socket).getOutputStreamSink(), shadowOf(link.socket).getInputStreamFeeder(), type);
        laser.start();
        return laser;
    }

    /**
     * A hidden view reads as "", so checks on text made for display ignore stale hidden values.
     */
    private static String text(android.widget.TextView view) { return view.getVisibility() == View.VISIBLE ? view.getText().toString() : ""; }

    private static void touch(View key, int action) {
        long now = SystemClock.uptimeMillis();
        // One event at (5, 5), inside the key, timed by the same uptime clock that idleFor moves.
        key.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
    }

    @Test public void withoutPermissionTheScreenAsksForIt() {
        click(accueil.rootLayout, "Connecter le laser");
        click(accueil.rootLayout, "Autoriser les appareils à proximité");
        // The permission request must use request code 7, which the result below passes back.
        assertEquals(7, shadowOf(accueil).getLastRequestedPermission().requestCode);
        accueil.onRequestPermissionsResult(7, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Accès refusé. L’aide et la simulation restent disponibles.", ShadowToast.getTextOfLatestToast());
        // After a refusal the permission button stays on screen, so the user can ask again.
        assertNotNull(findText(accueil.rootLayout, "Autoriser les appareils à proximité"));
    }

    @Test public void bluetoothOffOffersSettingsAndRetry() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setEnabled(false);
        click(accueil.rootLayout, "Connecter le laser");
        click(accueil.rootLayout, "Réglages Bluetooth Android");
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(accueil).getNextStartedActivity().getAction());
        shadowOf(adapter).setEnabled(true);
        // Retry rebuilds the screen from the adapter's new state.
        click(accueil.rootLayout, "Réessayer");
        assertNotNull(findText(accueil.rootLayout, "Connexion directe au laser"));
    }

    @Test public void bluetoothOnOffersTheDialogAndTheAddressHelp() {
        accueil.getSharedPreferences("liaison", 0).edit().putString("adresse", "00:12:AB:34:CD:56").commit();
        enableBluetooth();
        AlertDialog dialog = openDialog();
        // The address saved under "liaison" prefills the dialog's field.
        assertEquals("00:12:AB:34:CD:56", ((EditText) shadowOf(dialog).getView()).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals("Adresse Bluetooth du laser", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The help opened by the neutral button shows over the address dialog without closing it.
        assertTrue(dialog.isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        click(accueil.rootLayout, "Quelle référence saisir ?");
        assertEquals("Adresse Bluetooth du laser", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test public void remoteControlFollowsTheLaserAndDisconnects() throws Exception {
        enableBluetooth();
        // Spaces, lower case and no separators are accepted here; the address saved afterwards is
        // upper case with colons.
        connect(" 0012ab34cd56 ", "BTLA-1.2");
        LaserController controller = accueil.remoteController;
        advanceUntil(() -> text(controller.statusView).startsWith("Connecté"));
        assertEquals("Connecté · BTLA-1.2", text(controller.statusView));
        advanceUntil(() -> controller.online && controller.panel.status.startsWith("MALD"));
        assertEquals("État du laser", text(controller.titleView));
        // These texts come from the laser's first status, which the condition above waits for.
        assertEquals("600 tr/min · 5/5", text(controller.valueView));
        assertEquals("00:12:AB:34:CD:56", accueil.getSharedPreferences("liaison", 0).getString("adresse", ""));

        // Indexes follow the panel's labels: 3 is Up and 4 is Right.
        View right = controller.panel.buttons[4], up = controller.panel.buttons[3];
        touch(right, MotionEvent.ACTION_DOWN);
        // Holding Right until column 0 is highlighted shows the first setting; Up then changes its
        // value.
        advanceUntil(() -> controller.panel.selectedIndex == 0);
        touch(right, MotionEvent.ACTION_UP);
        assertEquals("M · Modulation", text(controller.titleView));
        assertEquals("Planéité", text(controller.valueView));
        touch(up, MotionEvent.ACTION_DOWN);
        advanceUntil(() -> text(controller.valueView).equals("Alignement"));
        touch(up, MotionEvent.ACTION_UP);
        assertTrue(controller.panel.status.contains("\nP"));

        // The thread and socket are kept first, because disconnecting sets bluetoothConnector to
        // null.
        Thread thread = accueil.bluetoothConnector.thread;
        BluetoothSocket socket = accueil.bluetoothConnector.socket;
        click(accueil.rootLayout, "Déconnecter");
        assertEquals(4, accueil.section);
        assertNull(accueil.bluetoothConnector);
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertFalse(socket.isConnected());
    }

    @Test public void pauseDropsTheKeyAndStopReleasesTheLink() throws Exception {
        enableBluetooth();
        connect("001122334455", "BTLA-1.2");
        LaserController controller = accueil.remoteController;
        advanceUntil(() -> controller.online);
        BluetoothLink link = accueil.bluetoothConnector;
        touch(controller.panel.buttons[1], MotionEvent.ACTION_DOWN);
        // Pressing Left sets pending key 0x10 at once; pausing must clear both the key and its
        // release deadline, so no key stays held.
        assertEquals(0x10, link.pendingKey);
        activity.pause();
        assertEquals(0, link.pendingKey);
        assertEquals(0L, link.releaseDeadline);
        // Stopping the activity leaves the remote for section 4, marks the link stopped and ends
        // its thread.
        activity.stop();
        assertEquals(4, accueil.section);
        assertNull(accueil.bluetoothConnector);
        assertTrue(link.stopped);
        link.thread.join(5000);
        assertFalse(link.thread.isAlive());
    }

    @Test public void menuOkHeldFiveSecondsOpensTheDeviceSettings() throws Exception {
        enableBluetooth();
        connect("00-12-AB-34-CD-56", "BTLA-1.2");
        LaserController controller = accueil.remoteController;
        advanceUntil(() -> controller.online && controller.panel.status.startsWith("MALD"));
        touch(controller.panel.buttons[0], MotionEvent.ACTION_DOWN);
        // While Menu / OK is held, the value line counts down before the laser shows its settings
        // line.
        advanceUntil(() -> text(controller.valueView).startsWith("Maintenez encore"));
        advanceUntil(() -> controller.panel.status.startsWith(Laser.SETTINGS_LINE));
        touch(controller.panel.buttons[0], MotionEvent.ACTION_UP);
        advanceUntil(() -> text(controller.titleView).equals("Réglages de l’appareil"));
        // After the key is released, neither the held flag nor the menu opening flag may remain
        // set.
        assertFalse(controller.keyHeld || controller.menuOpening);
    }

    @Test public void connectionErrors() throws Exception {
        enableBluetooth();
        AlertDialog dialog = openDialog();
        ((EditText) shadowOf(dialog).getView()).setText("00:12:AB:34:CD");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Vérifiez les 12 caractères de la ligne BT-ADR", ShadowToast.getTextOfLatestToast());
        assertNull(accueil.bluetoothConnector);
        assertEquals(4, accueil.section);

        connect("00:12:AB:34:CD:56", "XYZ-9");
        LaserController unknown = accueil.remoteController;
        // The link connects, but the reported type "XYZ-9" is not recognised.
        advanceUntil(() -> text(unknown.statusView).startsWith("Appareil non reconnu"));

        // goBack leaves the remote, so the direct connection button is on screen again for the
        // next connect.
        accueil.goBack();
        Laser laser = connect("00:12:AB:34:CD:56", "BTLA-2.0");
        LaserController broken = accueil.remoteController;
        advanceUntil(() -> broken.online);
        // Once the laser sends bad check bytes, the link must drop, the controller go offline and
        // the panel read "Hors ligne".
        laser.badCheckByte = true;
        advanceUntil(() -> text(broken.statusView).startsWith("Liaison interrompue"));
        assertFalse(broken.online);
        assertEquals("Hors ligne", broken.panel.status);
    }

    @Test public void receiveFrameRules() throws Exception {
        shadowOf(adapter).setEnabled(true);
        // The link is never started here; only receive is called, on a socket set by the helper.
        BluetoothLink link = new BluetoothLink(null);
        // Leading "??" and whitespace, including line breaks and a space inside the frame, are
        // skipped; a frame with another last character, a short frame, a "?A" prefix and empty
        // input all throw IOException.
        assertEquals("!4142FC", receive(link, "??!4142FC"));
        assertEquals("!4142FC", receive(link, " \r\n!41 42FC\n"));
        assertThrows(IOException.class, () -> receive(link, "!4142FD"));
        assertThrows(IOException.class, () -> receive(link, "!FF"));
        assertThrows(IOException.class, () -> receive(link, "!4142F"));
        assertThrows(IOException.class, () -> receive(link, "?A!4142FC"));
        assertThrows(IOException.class, () -> receive(link, ""));
    }

    /** Feeds text to a new socket of the link and runs receive on a thread while the clock advances. */
    private String receive(BluetoothLink link, String sent) throws Exception {
        // A new socket for each call, so no bytes are left over from the previous case.
        link.socket = adapter.getRemoteDevice("00:12:AB:34:CD:56").createInsecureRfcommSocketToServiceRecord(UUID.randomUUID());
        FutureTask<String> task = new FutureTask<>(() -> link.receive(300));
        // The bytes are fed before the thread starts, so receive finds them already waiting.
        shadowOf(link.socket).getInputStreamFeeder().write(sent.getBytes(StandardCharsets.US_ASCII));
        Thread thread = new Thread(task);
        thread.start();
        // receive may wait on the clock, which only moves while advanceUntil idles the looper.
        advanceUntil(task::isDone);
        try {
            return task.get();
        } catch (java.util.concurrent.ExecutionException e) {
            // Unwraps the failure, so assertThrows sees the IOException itself rather than
            // ExecutionException.
            throw (Exception) e.getCause();
        }
    }
}
