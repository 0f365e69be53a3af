/*
 * Applies a dialog choice: 0 stores the picked index in savedValues[1] and starts running, 1 only
 * resets, and any other code restores a copy of DEFAULT_VALUES. Every path that changes a value
 * saves before resetting.
 */
package app.laser;

import android.content.DialogInterface;

/** Listener des boîtes de dialogue du menu (choix du mode, annulation, réinitialisation). */
public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final LaserMenu owner;
    public final int choice;
    public DialogChoiceListener(LaserMenu owner, int choice) { this.owner = owner; this.choice = choice; }
    @Override public void onClick(DialogInterface dialog, int which) {
        LaserMenu o = owner;
        switch (choice) {
        case 0:
            o.savedValues[1] = which;
            o.running = true;
            o.save();
            o.reset();
            break;
        case 1:
            o.reset();
            break;
        default:
            o.savedValues = LaserMenu.DEFAULT_VALUES.clone();
            o.save();
            o.reset();
            break;
        }
    }
}
