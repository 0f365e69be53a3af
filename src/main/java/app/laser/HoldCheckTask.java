/*
 * Posted on the LaserController's handler. Mode 0 follows a long press of key 32 up to the 5 s
 * mark, and any other mode resets the controller.
 */
package app.laser;

import android.os.SystemClock;

public final class HoldCheckTask implements Runnable {
    public final int mode;
    public final LaserController owner;

    public HoldCheckTask(LaserController owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                LaserController ui = this.owner;
                // Stops quietly once the key is released or another key is pressed, so nothing is
                // posted again.
                if (ui.keyHeld) {
                    if (ui.pressIndex != 32) {
                        return;
                    }
                    // uptimeMillis uses the same time base as MotionEvent.getEventTime, which set
                    // pressStartTime.
                    long elapsed = SystemClock.uptimeMillis() - ui.pressStartTime;
                    if (elapsed >= 5000L) {
                        ui.beginMenuHold();
                    } else {
                        // Checks again at most every 200 ms and never past the 5 s mark; at 4900
                        // ms the next check comes 100 ms later.
                        ui.handler.postDelayed(ui.tickTask, Math.min(200L, 5000L - elapsed));
                    }
                    ui.refreshLabels();
                    return;
                }
                return;
            default:
                owner.reset();
        }
    }
}
