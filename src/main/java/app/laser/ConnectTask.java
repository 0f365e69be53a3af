/*
 * Opens an RFCOMM socket to the device, then hands the link to BluetoothLink.runSession with the
 * callback, posting status text to the main thread before each stage. connect is guarded by a 15 s
 * timeoutTask, posted on the link's handler and removed once connect returns. An IOException or
 * SecurityException posts message through a kind 0 UiUpdateTask. message is switched after
 * connecting, so later failures report a broken link instead of an unreachable laser. The finally
 * block always cancels timeoutTask and closes the socket, including after runSession returns
 * normally.
 */
package app.laser;

import android.bluetooth.BluetoothDevice;

import java.io.IOException;
import java.util.UUID;

public final class ConnectTask implements Runnable {
    public final BluetoothLink link;
    public final BluetoothDevice device;
    public final ActionRunnable callback;

    public ConnectTask(BluetoothLink link, BluetoothDevice device, ActionRunnable callback) {
        this.link = link;
        this.device = device;
        this.callback = callback;
    }

    @Override
    public final void run() {
        DialogTask timeoutTask = new DialogTask(link, 3);
        String message = "Connexion impossible. Vérifiez l’adresse, la disponibilité du laser et le Bluetooth du téléphone.";
        try {
            link.handler.post(new ActionRunnable(link, new UiUpdateTask(link, "Connexion en cours…", 2), 4));
            // UUID du profil série Bluetooth (SPP)
            link.socket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
            // If the link was stopped while the socket was being created, nothing is sent and the
            // finally block closes the socket.
            if (!link.stopped) {
                link.handler.postDelayed(timeoutTask, 15000L);
                link.socket.connect();
                link.handler.removeCallbacks(timeoutTask);
                message = "Liaison interrompue ou réponse non reconnue. Revenez à la connexion au laser.";
                link.handler.post(new ActionRunnable(link, new UiUpdateTask(link, "Identification en cours…", 2), 4));
                link.runSession(callback);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and shows no message.
            Thread.currentThread().interrupt();
        } catch (IOException | SecurityException ignored) {
            link.handler.post(new ActionRunnable(link, new UiUpdateTask(link, message, 0), 4));
        } finally {
            link.handler.removeCallbacks(timeoutTask);
            link.closeSocket();
        }
    }
}
