/*
 * Holds a simulated laser's settings menu: fourteen numbered settings grouped into rows per
 * section, with their limits, defaults and display text, plus the buttons and text views it
 * drives. Settings are read once from shared preferences, clamped into range and kept in
 * savedValues. enterMenu or reset copies them into the working values array, which moveCursor and
 * adjustValue then edit. Every change ends in updateView, which rebuilds enabled state,
 * visibility, status and labels from section, position, values and running. values must be
 * assigned by reset or enterMenu, and the view fields set, before updateView first runs.
 */
package app.laser;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.cynero.laser.Accueil;

public final class LaserMenu {
    /**
     * Section 0 has no rows and means no menu is open. Sections 1 to 3 list indexes into
     * MENU_LABELS, MAX_VALUES, DEFAULT_VALUES and values, and position indexes into the open
     * section's row.
     */
    public static final int[][] MENU_ROWS = {{}, {0, 1, 2, 3}, {4, 5, 6, 7, 8, 9}, {10, 11, 12, 13}};
    public static final String[] MENU_LABELS = {"M   Modulation", "A   Nivellement", "L   Intensité", "D   Rotor", "A   Nivellement au démarrage", "E   Sensibilité", "T   Antichoc", "K   Radio", "B   Faisceau pendant le nivellement", "W   Réinitialisation", "Balayage", "Longueur du trait", "Rotation du trait", "Vitesse de rotation"};
    /**
     * Inclusive upper bound of each setting. Every value is clamped to 0..MAX_VALUES[i], which
     * keeps the charAt and array lookups in updateView and describeValue in range.
     */
    public static final int[] MAX_VALUES = {3, 2, 4, 8, 2, 2, 1, 1, 1, 1, 1, 10, 2, 10};
    public static final int[] DEFAULT_VALUES = {0, 0, 4, 6, 0, 0, 1, 1, 0, 0, 0, 5, 0, 0};
    /**
     * Text for values 0 to 2 of settings 1 and 4. Value 2 of either one also locks setting 6 in
     * updateView.
     */
    public static final String[] MODE_NAMES = {"Sur un plan", "Sur un axe", "Désactivé"};

    public final Accueil activity;
    public final UiFactory viewFactory;
    public final SharedPreferences prefs;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final TaskRunnable timeoutTask = new TaskRunnable(this, 0);
    public final TaskRunnable holdTask = new TaskRunnable(this, 1);

    public LaserPanelView panel;
    public TextView hintView;
    public TextView titleView;
    public TextView subtitleView;
    public TextView detailView;
    public Button powerButton;
    public Button leftButton;
    public Button rightButton;
    public Button deviceButton;
    public Button scanButton;
    public Button decreaseButton;
    public Button increaseButton;
    public Button cancelButton;
    public Button menuButton;
    /**
     * Working copy edited while a section is open; it stays null until reset or enterMenu runs.
     */
    public int[] values;
    /**
     * Committed settings, starting from the defaults and overwritten from preferences in the
     * constructor. save persists these, not the working values.
     */
    public int[] savedValues = DEFAULT_VALUES.clone();
    public int position;
    public boolean running = true;
    public int section;

    public LaserMenu(Accueil activity, UiFactory viewFactory) {
        this.activity = activity;
        this.viewFactory = viewFactory;
        this.prefs = activity.getSharedPreferences("simulation_laser", Context.MODE_PRIVATE);
        // Stored values are clamped, so a stored p3 of 12 becomes min(8, 12) = 8. A missing key
        // falls back to its default.
        for (int i = 0; i < savedValues.length; i++) {
            savedValues[i] = Math.min(MAX_VALUES[i], Math.max(0, prefs.getInt("p" + i, DEFAULT_VALUES[i])));
        }
        running = prefs.getBoolean("marche", true);
    }

    public final void updateView() {
        // Cancels any pending timeoutTask first. In section 2 the 40 s delay posted below therefore
        // restarts on every refresh, and the task fires only after 40 s without one.
        handler.removeCallbacks(timeoutTask);
        boolean configuring = section != 0;
        int selected = configuring ? MENU_ROWS[section][position] : 0;
        // Setting 6 cannot be changed while setting 4 or setting 1 is at 2.
        boolean dependentUnavailable = selected == 6 && (values[4] == 2 || values[1] == 2);
        leftButton.setEnabled(configuring && position > 0);
        rightButton.setEnabled(configuring && position + 1 < MENU_ROWS[section].length);
        increaseButton.setEnabled(configuring && !dependentUnavailable && values[selected] < MAX_VALUES[selected]);
        decreaseButton.setEnabled(configuring && !dependentUnavailable && values[selected] > 0);
        menuButton.setEnabled(running);
        deviceButton.setEnabled(running && !configuring);
        scanButton.setEnabled(running && !configuring);
        cancelButton.setEnabled(configuring);
        Button[] buttons = {leftButton, rightButton, increaseButton, decreaseButton, menuButton, deviceButton, scanButton, cancelButton};
        for (Button button : buttons) {
            // IconButton instances stay fully opaque even when disabled; other buttons dim to 46%.
            button.setAlpha(button.isEnabled() || button instanceof IconButton ? 1f : 0.46f);
        }
        cancelButton.setVisibility(configuring ? View.VISIBLE : View.GONE);
        deviceButton.setVisibility(configuring ? View.GONE : View.VISIBLE);
        scanButton.setVisibility(configuring ? View.GONE : View.VISIBLE);
        // Two-line code. With the defaults (values[6] = 1) it reads "MALD T", then 'S', '✓', 4 + 1
        // = 5 and 6, giving "S✓56". The charAt indexes rely on values[0] ≤ 3 and values[1] ≤ 2.
        String currentCode = "MALD" + (values[6] == 1 ? " T" : "")
                + "\n" + ("SP-F".charAt(values[0])) + ("✓-+".charAt(values[1])) + (values[2] + 1) + values[3];
        if (!running) {
            panel.setStatus("À l’arrêt", -1);
        } else if (section == 2 || section == 3) {
            panel.setStatus(MENU_LABELS[selected].replace("   ", " ") + "\n" + describeValue(selected), -1);
        } else {
            // The cursor position is passed only while a section is open, otherwise -1.
            panel.setStatus(currentCode, configuring ? position : -1);
        }
        powerButton.setContentDescription(configuring ? "Quitter sans valider"
                : running ? "Arrêter la simulation" : "Démarrer la simulation");
        if (!running) {
            titleView.setText("Télécommande");
            subtitleView.setText("À l’arrêt");
            detailView.setText("Aucune commande envoyée");
            hintView.setText("Touchez Marche pour reprendre la simulation.");
            return;
        }
        if (!configuring) {
            titleView.setText(values[10] == 1 ? "Balayage actif" : "Vitesse du rotor");
            subtitleView.setText(values[10] == 1 ? "Trait   " + describeValue(11) : describeValue(3));
            detailView.setText(describeValue(1) + "   ·   Intensité " + (values[2] + 1)
                    + "/5\n" + describeValue(0) + "   ·   Antichoc "
                    + (values[1] != 2 && values[6] == 1 ? "actif" : "inactif"));
            hintView.setText("Menu / OK · 5 s pour Appareil.");
            return;
        }
        if (section == 2) handler.postDelayed(timeoutTask, 40000);
        titleView.setText((position + 1) + "/" + MENU_ROWS[section].length + "     " + MENU_LABELS[selected]);
        subtitleView.setText(dependentUnavailable ? "Indisponible" : describeValue(selected));
        detailView.setText(dependentUnavailable ? "Activez le nivellement dans les deux menus."
                : selected == 10 ? "Le balayage suspend la rotation normale."
                : selected == 4 ? "Ce choix s’applique au redémarrage." : "← → Choisir   ↑ ↓ Modifier");
        // In sections 1 and 2, for an available row, describe's text replaces the detail line
        // set just above. That line remains only in section 3 or for an unavailable row.
        if (section != 3 && !dependentUnavailable) {
            detailView.setText(MenuState.describe(MENU_LABELS[selected].charAt(0), section == 2));
        }
        hintView.setText("Menu / OK pour valider.");
    }

    public final void reset() {
        section = 0;
        position = 0;
        // Unconfirmed edits in values are dropped by copying savedValues again.
        values = savedValues.clone();
        updateView();
    }

    public final void moveCursor(int direction) {
        if (section == 0) {
            return;
        }
        // The cursor is clamped, so in section 2 (six rows) position 5 plus 1 stays 5.
        position = Math.min(MENU_ROWS[section].length - 1, Math.max(0, position + direction));
        updateView();
    }

    public final TextView addRow(LinearLayout root, int textSizeSp, int color, boolean bold) {
        TextView view = viewFactory.text("", textSizeSp);
        view.setTextColor(color);
        view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        view.setPadding(0, viewFactory.dp(2), 0, viewFactory.dp(2));
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        root.addView(view, new LinearLayout.LayoutParams(-1, -2));
        return view;
    }

    /**
     * Turns the value of a setting into display text. The array cases rely on the clamped ranges:
     * setting 0 goes up to 3 and setting 12 up to 2.
     */
    public final String describeValue(int index) {
        int value = values[index];
        switch (index) {
            case 0:
                return new String[]{"S · Planéité", "P · Alignement", "– · Planéité", "F · Inutilisé"}[value];
            case 1:
            case 4:
                return MODE_NAMES[value];
            case 2:
                return (value + 1) + " / 5";
            case 3:
                // For example, 6 gives "600 tr/min".
                return (value * 100) + " tr/min";
            case 5:
                return "Niveau " + (value + 1) + " / 3";
            case 8:
                return value == 0 ? "Éteint" : "Clignotant";
            case 9:
                return value == 0 ? "Conserver" : "Réinitialiser";
            case 11:
            case 13:
                return value + " / 10";
            case 12:
                return new String[]{"Fixe", "Horaire", "Antihoraire"}[value];
            // Covers settings 6, 7 and 10 as on/off.
            default:
                return value == 0 ? "Désactivé" : "Activé";
        }
    }

    public final void save() {
        // Writes "marche" and "p0" to "p13", the same keys the constructor reads. apply commits
        // asynchronously.
        SharedPreferences.Editor editor = prefs.edit().putBoolean("marche", running);
        for (int i = 0; i < savedValues.length; i++) {
            editor.putInt("p" + i, savedValues[i]);
        }
        editor.apply();
    }

    public final void adjustValue(int direction) {
        if (section == 0) {
            return;
        }
        int selected = MENU_ROWS[section][position];
        // The value is clamped to 0..MAX_VALUES, so increasing setting 3 when it is at 8 leaves 8.
        values[selected] = Math.min(MAX_VALUES[selected], Math.max(0, values[selected] + direction));
        // Setting 4 reaching 2 forces setting 6 off, matching the lock computed in updateView.
        if (selected == 4 && values[4] == 2) {
            values[6] = 0;
        }
        // Any adjustment of setting 3 turns setting 10 off, even one clamped to no change.
        if (selected == 3) {
            values[10] = 0;
        }
        updateView();
    }

    public final void enterMenu(int targetSection) {
        // Ignored when stopped or when a section is already open, so entering again cannot
        // overwrite edits in progress.
        if (!running || section != 0) {
            return;
        }
        values = savedValues.clone();
        section = targetSection;
        position = 0;
        updateView();
    }
}
