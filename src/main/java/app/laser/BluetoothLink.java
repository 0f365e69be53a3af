/*
 * Carries the exchange with the laser over the socket. send writes ASCII frames, receive reads and
 * checks one reply, and runSession identifies the device and then polls its display about every
 * 100 ms. Results are posted to ui on the main looper. The volatile key fields are written by
 * KeyTouchListener and read by the session loop on its own thread. Each cycle sends whatever
 * pendingKey holds while releaseDeadline is still ahead. Setting stopped ends the loops in receive
 * and runSession and makes send throw.
 */
package app.laser;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class BluetoothLink {
    public final LaserController ui;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public volatile BluetoothSocket socket;
    public Thread thread;
    public volatile boolean stopped;
    /**
     * holdUntil is the earliest time a released key may stop being sent. pendingKey is sent only
     * while a cycle starts before releaseDeadline.
     */
    public volatile long holdUntil;
    public volatile long releaseDeadline;
    public volatile int pendingKey;
    public volatile boolean holding;

    public BluetoothLink(LaserController ui) {
        this.ui = ui;
    }

    public final void closeSocket() {
        BluetoothSocket socket = this.socket;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public final void send(String frame) throws IOException {
        // Throwing here turns a stop into an IOException that ends runSession.
        if (stopped) {
            throw new IOException();
        }
        OutputStream output = socket.getOutputStream();
        output.write(frame.getBytes(StandardCharsets.US_ASCII));
        output.flush();
    }

    public final String receive(int timeoutMillis) throws IOException, InterruptedException {
        InputStream input = socket.getInputStream();
        long start = SystemClock.elapsedRealtime();
        long lastByteTime = start;
        StringBuilder response = new StringBuilder();
        // Polls available every 5 ms instead of blocking in read, so stopped and the timeout are
        // still checked while no byte arrives.
        while (!stopped && SystemClock.elapsedRealtime() - start < timeoutMillis) {
            if (input.available() > 0) {
                int value = input.read();
                if (value < 0 || response.length() > 8192) {
                    throw new IOException();
                }
                // Bytes of 32 and below (spaces and control characters) are dropped.
                if (value > 32) {
                    response.append((char) value);
                }
                lastByteTime = SystemClock.elapsedRealtime();
            } else {
                // A reply ends once it contains '!' and no byte has arrived for over 35 ms;
                // otherwise reading continues until the timeout.
                if (response.length() > 0 && SystemClock.elapsedRealtime() - lastByteTime > 35L && response.indexOf("!") >= 0) {
                    break;
                }
                Thread.sleep(5L);
            }
        }
        if (response.length() == 0) {
            throw new IOException();
        }
        // Leading '?' characters just before '!' are stripped, so "??!4142FC" becomes "!4142FC".
        String frame = response.toString().replaceFirst("^\\?+(?=!)", "");
        if (!frame.matches("!(?:[0-9A-Fa-f]{2}){2,}")) {
            throw new IOException();
        }
        // Le XOR de 0xFF et de tous les octets de la trame doit donner zéro.
        int checksum = 255;
        // In "!4142FC": 0xFF ^ 0x41 = 0xBE, then ^ 0x42 = 0xFC, then ^ 0xFC = 0, so the frame
        // passes.
        for (int index = 1; index < frame.length(); index += 2) {
            checksum ^= Integer.parseInt(frame.substring(index, index + 2), 16);
        }
        if (checksum != 0) {
            throw new IOException();
        }
        return frame;
    }

    public final void runSession(ActionRunnable callback) throws IOException, InterruptedException {
        // Waits 400 ms before the first request.
        Thread.sleep(400L);
        String deviceTypeFrame = null;
        // Jusqu’à trois tentatives pour lire le type d’appareil.
        for (int attempt = 0; attempt < 3 && !stopped; attempt++) {
            // Each attempt resends the request. An IOException from the first two attempts is
            // swallowed and the third is rethrown.
            send(LicenceUtils.computeChecksum(1, 1));
            try {
                deviceTypeFrame = receive(1800);
                break;
            } catch (IOException problem) {
                if (attempt == 2) {
                    throw problem;
                }
            }
        }
        // Null here means the link was stopped before any reply.
        if (deviceTypeFrame == null) {
            throw new IOException();
        }
        if (!deviceTypeFrame.matches("![0-9a-fA-F]{4,}")) {
            throw new IOException();
        }
        StringBuilder typeBuilder = new StringBuilder();
        // Decodes every hex pair except the last (the checksum) and keeps printable ASCII, so
        // "!4142FC" gives "AB".
        for (int index = 1; index < deviceTypeFrame.length() - 2; index += 2) {
            int character = Integer.parseInt(deviceTypeFrame.substring(index, index + 2), 16);
            if (character >= 32 && character <= 126) {
                typeBuilder.append((char) character);
            }
        }
        String deviceType = typeBuilder.toString();
        // An unrecognised type, unlike "BTLA-1.2", posts a status and returns normally, so
        // ConnectTask closes the socket without its error message.
        if (deviceType == null || !deviceType.trim().matches("BTLA-[0-9]+(?:[.][0-9]+)+")) {
            handler.post(new ActionRunnable(this, new UiUpdateTask(this, "Appareil non reconnu. Vérifiez la ligne BT-ADR du LEVALIGN expert.", 2), 4));
            return;
        }
        send(LicenceUtils.computeChecksum(1, 3));
        // The second reply must be exactly three bytes.
        if (!receive(2000).matches("![0-9a-fA-F]{6}")) {
            throw new IOException();
        }
        boolean first = true;
        while (!stopped) {
            long cycle = SystemClock.elapsedRealtime();
            // pendingKey is sent only while this cycle starts before releaseDeadline, otherwise 0.
            send(LicenceUtils.computeChecksum(2, 2, cycle < releaseDeadline ? pendingKey : 0));
            String display = null;
            String response = receive(900);
            // At least 68 hex digits keep the last substring, which ends at index 69, inside the
            // frame.
            if (response.matches("![0-9a-fA-F]{68,}")) {
                StringBuilder text = new StringBuilder();
                for (int row = 0; row < 32; row++) {
                    if (row == 16) {
                        text.append('\n');
                    }
                    // Reads 32 bytes starting after the first two data bytes, 16 per display line,
                    // with a newline between the lines.
                    int character = Integer.parseInt(response.substring(5 + row * 2, 7 + row * 2), 16);
                    // Byte 5 shows as a check mark and 223 as a degree sign. Other non-printable
                    // bytes show as a middle dot.
                    text.append(character == 5 ? '✓' : character >= 32 && character <= 126 ? (char) character : character == 223 ? '°' : '·');
                }
                display = text.toString();
            }
            if (display == null) {
                throw new IOException();
            }
            // The connect callback and the "Connecté" status are posted only for the first valid
            // display.
            if (first) {
                first = false;
                handler.post(new ActionRunnable(this, callback, 4));
                handler.post(new ActionRunnable(this, new UiUpdateTask(this, "Connecté · " + typeBuilder, 2), 4));
            }
            // A held key is released once matchOffset stops returning -2 for the display, or once
            // the deadline passes.
            if (holding && (MenuState.matchOffset(display, LaserController.SETTINGS_CODE) != -2 || cycle >= releaseDeadline)) {
                pendingKey = 0;
                releaseDeadline = 0L;
                holding = false;
            }
            handler.post(new ActionRunnable(this, new UiUpdateTask(this, display, 1), 4));
            // Sleeps out the rest of the 100 ms cycle, at least 1 ms. A 30 ms exchange leaves 70
            // ms.
            Thread.sleep(Math.max(1L, cycle + 100L - SystemClock.elapsedRealtime()));
        }
    }
}
