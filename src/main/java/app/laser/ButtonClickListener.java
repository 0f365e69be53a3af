/*
 * Routes a click to the owning LaserMenu by action code: 0 toggles running or resets, 1 opens the
 * menu or commits edits, 2 and 3 move the cursor back or forward, and 4 and higher adjust the
 * current value down or up.
 */
package app.laser;

import android.app.AlertDialog;
import android.view.View;

/** Listener générique pour les setOnClickListener */
public final class ButtonClickListener implements View.OnClickListener {
    public final LaserMenu owner;
    public final int action;
    public ButtonClickListener(LaserMenu owner, int action) { this.owner = owner; this.action = action; }
    @Override public void onClick(View v) {
        LaserMenu o = owner;
        switch (action) {
        case 0:
            if (o.section != 0) {
                o.reset();
            } else {
                // && binds tighter than ||: running toggles when it is already on, or when
                // savedValues[1] equals savedValues[4] and that value is not 2. Otherwise a dialog
                // offers MODE_NAMES, and DialogChoiceListener choice 0 handles the pick.
                if (o.running || o.savedValues[1] == o.savedValues[4] && o.savedValues[4] != 2) {
                    o.running = !o.running;
                    o.save();
                    o.reset();
                } else
                    new AlertDialog.Builder(o.activity)
                          .setTitle("Nivellement simulé")
                          .setItems(LaserMenu.MODE_NAMES, new DialogChoiceListener(o, 0))
                          .show();
            }
            break;
        case 1:
            if (o.section == 0)
                o.enterMenu(1);
            else if (o.values[9] == 1) {
                new AlertDialog.Builder(o.activity)
                       .setTitle("Réinitialiser la simulation ?")
                       .setMessage("Les réglages d’entraînement retrouveront leurs valeurs de départ.")
                       .setNegativeButton("Annuler", new DialogChoiceListener(o, 1))
                       .setPositiveButton("Réinitialiser", new DialogChoiceListener(o, 2))
                       .show();
            } else {
                // The copy leaves savedValues unaffected by later edits to values until the next
                // commit.
                o.savedValues = o.values.clone();
                o.save();
                o.reset();
            }
            break;
        case 2:
            o.moveCursor(-1);
            break;
        case 3:
            o.moveCursor(1);
            break;
        case 4:
            o.adjustValue(-1);
            break;
        default:
            o.adjustValue(1);
            break;
        }
    }
}
