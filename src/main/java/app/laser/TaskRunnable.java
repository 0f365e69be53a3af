/*
 * Runs a deferred menu action chosen by its code: 0 resets, 1 and 2 enter menu 2, and any other
 * code enters menu 3.
 */
package app.laser;

/** Action différée exécutée sur le menu selon son code. */
public final class TaskRunnable implements Runnable {
    public final LaserMenu owner;
    public final int action;
    public TaskRunnable(LaserMenu owner, int action) { this.owner = owner; this.action = action; }
    @Override public void run() {
        LaserMenu o = owner;
        switch (action) {
        case 0: o.reset(); break;
        case 1: o.enterMenu(2); break;
        case 2: o.enterMenu(2); break;
        default: o.enterMenu(3); break;
        }
    }
}
