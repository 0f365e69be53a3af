/*
 * Stand-in for the LEVALIGN expert laser, which cannot be had here: it talks on the two streams of
 * Robolectric's Bluetooth socket, written from what BluetoothLink sends and checks. It reads the
 * '#' frames (hex bytes, then a check byte that makes 255 XOR all bytes zero), and answers with '!'
 * frames built the same way: the identification request (1, 1) with its device type, the second
 * request (1, 3) with three bytes, and each display poll (2, 2, key) with 2 header bytes, the 32
 * characters of its display and the check byte. The display comes from its own state: the function
 * line, with the letter under its cursor blanked, over a value line. Left and right move the
 * cursor, up and down change the value under it, a short Menu/OK press takes the cursor or leaves
 * the settings, and Menu/OK held for 5 s (on the host's clock) shows the settings line. Test code
 * only.
 */
package standin;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Laser implements Runnable {
    public static final String MAIN_LINE = "MALD", SETTINGS_LINE = "A E T KJ  R B WS";
    private static final int MENU_OK = 0x20, LEFT = 0x10, DOWN = 0x08, UP = 0x04, RIGHT = 0x02;

    private final InputStream in;
    private final OutputStream out;
    private final String deviceType;
    private final char[] mainValues = pad("S\u000556"), settingsValues = pad("\u0005 2 \u0005 \u0005     * ");
    /** When set, every later answer carries a wrong check byte. */
    public volatile boolean badCheckByte;
    private boolean settings, longPressDone;
    private int cursor = -1, lastKey;
    private long menuDownAt;

    /** in is what the app writes (the socket's output sink), out what it reads (its input feeder). */
    public Laser(InputStream in, OutputStream out, String deviceType) {
        this.in = in;
        this.out = out;
        this.deviceType = deviceType;
    }

    public void start() {
        Thread thread = new Thread(this, "Laser stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** The function line that the display shows now. */
    private String functions() { return settings ? SETTINGS_LINE : MAIN_LINE; }

    @Override public void run() {
        try {
            for (int c; (c = in.read()) >= 0; ) {
                if (c != '#') continue;
                StringBuilder hex = new StringBuilder();
                while (in.available() > 0 && hex.length() < 64) hex.append((char) in.read());
                int[] frame = decode(hex.toString());
                if (frame != null) answer(frame);
            }
        } catch (IOException closed) {
            // The app closed its socket or its link thread ended.
        }
    }

    /** The frame's bytes without its check byte, or null when the hex or the check byte is wrong. */
    private static int[] decode(String hex) {
        if (hex.length() < 4 || hex.length() % 2 != 0 || !hex.matches("[0-9A-Fa-f]+")) return null;
        int[] bytes = new int[hex.length() / 2 - 1];
        int check = 255;
        for (int i = 0; i < hex.length() / 2; i++) {
            int b = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            check ^= b;
            if (i < bytes.length) bytes[i] = b;
        }
        return check == 0 ? bytes : null;
    }

    private void answer(int[] request) throws IOException {
        List<Integer> reply = new ArrayList<>();
        if (request.length == 2 && request[0] == 1 && request[1] == 1) {
            for (byte b : deviceType.getBytes(StandardCharsets.US_ASCII)) reply.add(b & 255);
        } else if (request.length == 2 && request[0] == 1 && request[1] == 3) {
            reply.add(request[0]);
            reply.add(request[1]);
        } else if (request.length == 3 && request[0] == 2 && request[1] == 2) {
            press(request[2]);
            reply.add(request[0]);
            reply.add(request[1]);
            char[] top = pad(functions());
            if (cursor >= 0) top[cursor] = ' ';
            for (char c : top) reply.add((int) c);
            for (char c : settings ? settingsValues : mainValues) reply.add((int) c);
        } else {
            return;
        }
        StringBuilder frame = new StringBuilder("!");
        int check = 255;
        for (int b : reply) {
            frame.append(String.format("%02X", b));
            check ^= b;
        }
        frame.append(String.format("%02X", badCheckByte ? check ^ 0x5A : check));
        out.write(frame.toString().getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /** A key acts when it starts; Menu/OK acts when released, or once held for 5 s. */
    private void press(int key) {
        long now = SystemClock.uptimeMillis();
        if (key != lastKey) {
            if (lastKey == MENU_OK && !longPressDone) {
                if (settings) { settings = false; cursor = -1; } else cursor = cursor < 0 ? 0 : -1;
            }
            if (key == MENU_OK) { menuDownAt = now; longPressDone = false; }
            else if (key == LEFT || key == RIGHT) moveCursor(key == RIGHT ? 1 : -1);
            else if (key == UP || key == DOWN) change(key == UP ? 1 : -1);
            lastKey = key;
        }
        if (key == MENU_OK && !longPressDone && now - menuDownAt >= 5000) {
            longPressDone = true;
            settings = true;
            cursor = -1;
        }
    }

    private void moveCursor(int direction) {
        String functions = functions();
        if (cursor < 0) { cursor = 0; return; }
        for (int i = cursor + direction; i >= 0 && i < functions.length(); i += direction)
            if (functions.charAt(i) != ' ') { cursor = i; return; }
    }

    private void change(int direction) {
        if (cursor < 0) return;
        char[] values = settings ? settingsValues : mainValues;
        String options = options(functions().charAt(cursor));
        int index = Math.max(0, Math.min(options.length() - 1, options.indexOf(values[cursor]) + direction));
        values[cursor] = options.charAt(index);
    }

    /** The values that a function takes, in order; byte 5 is the laser's check mark. */
    private static String options(char function) {
        switch (function) {
            case 'M': return "SP-F";
            case 'A': return "\u0005-+";
            case 'L': return "12345";
            case 'D': return "012345678";
            case 'E': return "123";
            case 'T': case 'K': return " \u0005";
            case 'B': return " *";
            default: return " ";
        }
    }

    private static char[] pad(String line) {
        char[] padded = "                ".toCharArray();
        line.getChars(0, line.length(), padded, 0);
        return padded;
    }
}
