/*
 * Applies one text update from the Bluetooth session to the LaserController, run through the
 * link's main-looper handler.
 */
package app.laser;

public final class UiUpdateTask implements Runnable {
    public final int kind;
    public final BluetoothLink link;
    public final String message;

    public UiUpdateTask(BluetoothLink link, String message, int kind) {
        this.kind = kind;
        this.link = link;
        this.message = message;
    }

    @Override
    public final void run() {
        // Kind 0 clears the device text and shows message as status. Kind 1 shows message as
        // device text. Any other kind only sets the status.
        switch (kind) {
            case 0:
                link.ui.onDeviceText(null);
                LaserController.setTextOrHide(link.ui.statusView, message);
                break;
            case 1:
                link.ui.onDeviceText(message);
                break;
            default:
                LaserController.setTextOrHide(link.ui.statusView, message);
                break;
        }
    }
}
