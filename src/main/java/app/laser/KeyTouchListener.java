/*
 * Turns touches on one remote key into the shared fields that BluetoothLink sends. A press records
 * the key in pressIndex and sets pendingKey with a send window. A release shortens that window
 * while keeping the key sent for a minimum time, and a cancel resets the controller. Only one key
 * can be down at a time, and every event is consumed.
 */
package app.laser;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

public final class KeyTouchListener implements View.OnTouchListener {
    public final LaserController owner;
    public final int keyCode;

    public KeyTouchListener(LaserController owner, int keyCode) {
        this.owner = owner;
        this.keyCode = keyCode;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        LaserController ui = owner;
        // When offline, events are still consumed but change nothing.
        if (ui.online) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_CANCEL:
                    ui.reset();
                    return true;
                case MotionEvent.ACTION_UP:
                    view.setPressed(false);
                    // A release of any key other than the one pressed is ignored.
                    if (ui.pressIndex == keyCode) {
                        // Catches a 5 s hold whose tick check has not fired yet.
                        if (ui.keyHeld && event.getEventTime() - ui.pressStartTime >= 5000L) {
                            ui.beginMenuHold();
                        }
                        if (!ui.menuOpening) {
                            // When disconnected, any key but 32 clears the pending key at once.
                            if (!ui.connected && keyCode != 32) {
                                BluetoothLink session = ui.session;
                                session.pendingKey = 0;
                                session.releaseDeadline = 0L;
                                session.holding = false;
                            } else {
                                BluetoothLink session = ui.session;
                                if (!session.holding) {
                                    // The deadline is only ever shortened. A connected press at 0
                                    // (holdUntil 265, deadline 900) released at 100 gives min(900,
                                    // max(265, 180)) = 265; released at 500 it gives 580.
                                    session.releaseDeadline = Math.min(session.releaseDeadline, Math.max(session.holdUntil, SystemClock.elapsedRealtime() + 80L));
                                }
                            }
                        }
                        ui.pressIndex = 0;
                        ui.keyHeld = false;
                        ui.handler.removeCallbacks(ui.tickTask);
                        ui.refreshLabels();
                        return true;
                    }
                    return true;
                case MotionEvent.ACTION_DOWN:
                    if (ui.menuOpening) {
                        ui.reset();
                        return true;
                    }
                    // A touch on another key while one is already pressed is ignored.
                    if (ui.pressIndex == 0) {
                        ui.pressIndex = keyCode;
                        view.setPressed(true);
                        ui.pressStartTime = event.getEventTime();
                        // Only key 32 can be long-held, and only when ui.state.code is "MALD" and
                        // ui.state.index is negative.
                        ui.keyHeld = keyCode == 32 && ui.state.code.equals(LaserController.MAIN_CODE) && ui.state.index < 0;
                        if (ui.connected || keyCode == 32) {
                            BluetoothLink session = ui.session;
                            long now = SystemClock.elapsedRealtime();
                            // Key 32 gets a 470 ms minimum and a 12 s window; other keys get 265
                            // ms and 900 ms.
                            session.holdUntil = now + (keyCode == 32 ? 470L : 265L);
                            session.releaseDeadline = now + (keyCode == 32 ? 12000L : 900L);
                            session.pendingKey = keyCode;
                        } else {
                            // Disconnected presses of other keys get a 12 s window but keep the
                            // previous holdUntil.
                            BluetoothLink session = ui.session;
                            session.releaseDeadline = SystemClock.elapsedRealtime() + 12000L;
                            session.pendingKey = keyCode;
                        }
                        if (ui.keyHeld) {
                            // The first hold check runs 450 ms after the press.
                            ui.handler.postDelayed(ui.tickTask, 450L);
                        }
                        return true;
                    }
                    return true;
                default:
                    return true;
            }
        }
        return true;
    }
}
