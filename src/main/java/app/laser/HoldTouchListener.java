/*
 * Posts the owner's holdTask five seconds after a press, but only while section 0 is shown
 * and running is on, and removes it when the touch lifts or is cancelled.
 */
package app.laser;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/** Déclenche l’action différée après cinq secondes d’appui ; l’annule au relâchement. */
public final class HoldTouchListener implements View.OnTouchListener {
    public final LaserMenu owner;
    public HoldTouchListener(LaserMenu owner) { this.owner = owner; }
    @Override public boolean onTouch(View v, MotionEvent e) {
        LaserMenu o = owner;
        TaskRunnable holdTask = o.holdTask;
        Handler handler = o.handler;
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && o.section == 0 && o.running)
          handler.postDelayed(holdTask, 5000);
        else if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL)
          handler.removeCallbacks(holdTask);
        // The event is not consumed, so the view's click listener still receives it.
        return false;
    }
}
