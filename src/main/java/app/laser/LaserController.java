/*
 * Turns status text from the laser link into the on-screen display and three labels, and tracks a
 * long Menu/OK press. onDeviceText is the entry point. It sets the online state, matches the first
 * status line against two function sets with MenuState.matchOffset, updates the shared MenuState,
 * then calls refreshLabels. beginMenuHold schedules menuTask on the main-thread handler while a
 * key is held, and reset clears that handler, the hold flags and the session's key fields. keyHeld
 * and pressStartTime are only read or cleared here, so whatever tracks touches must set them, and
 * session must be set before beginMenuHold runs.
 */
package app.laser;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Contrôleur local du laser : gère l'appui long sur Menu / OK et les libellés. */
public final class LaserController {

/**
 * Delay base in uptime milliseconds: beginMenuHold runs menuTask at pressStartTime plus this
 * value.
 */
private static final int MENU_GUARD = 12100;
/**
 * Function-letter pattern for the settings menu; spaces mark positions that matchOffset does not
 * check.
 */
static final String SETTINGS_CODE = "A E T KJ  R B WS";

/** Jeu de fonctions de l'écran principal du laser. */
static final String MAIN_CODE = "MALD";

/**
 * Current marker index, recognised set and value line; index -1 means no marker position is known.
 */
public final MenuState    state                = new MenuState();
public final TextView      statusView;
public final TextView      titleView, valueView, hintView;
/**
 * A main-looper handler runs the delayed tasks on the UI thread and lets reset cancel all of them
 * with one call.
 */
public final Handler       handler              = new Handler(Looper.getMainLooper());
public final HoldCheckTask  tickTask             = new HoldCheckTask(this, 0);
public final HoldCheckTask  menuTask             = new HoldCheckTask(this, 1);
public BluetoothLink session;
/**
 * online mirrors whether the last status was non-null; keyHeld and menuOpening decide which labels
 * refreshLabels shows.
 */
public boolean             connected, online, keyHeld, menuOpening;
public long                   pressStartTime;
public int            pressIndex;

public LaserController(final UiFactory ui, final LaserPanelView panel, final AccueilAction onDisconnect) {
// Starts with no marker and no recognised set, so the first onDeviceText always sees a change of
// code.
state.index = -1;
state.code  = "";
state.text = "";
this.panel = panel;
// Keeps the panel's touches from being split across two key buttons at once.
panel.setMotionEventSplittingEnabled(false);
// Labels are added to the panel in creation order, so status, title, value and hint sit above the
// disconnect button.
statusView = createLabel(ui, 13, 0xFF026759, true);
statusView.setText("Connexion…");
titleView = createLabel(ui, 19, 0xFF142C53, true);
valueView = createLabel(ui, 17, 0xFF243E80, true);
hintView = createLabel(ui, 15, 0xFF344D6D, false);
Button disconnect = ui.button("Déconnecter", onDisconnect, false);
LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(
ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
buttonLp.topMargin = ui.dp(8);
panel.contentLayout.addView(disconnect, buttonLp);
}

/**
 * Skips setText when the text is unchanged, which saves work on every status update; an empty
 * string hides the label with GONE.
 */
public static void setTextOrHide(final TextView label, final String text) {
if (!text.contentEquals(label.getText()))
label.setText(text);
label.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
}

/**
 * Builds a padded, full-width label and appends it to the panel's content layout.
 */
public final TextView createLabel(final UiFactory ui, final int sizeSp, final int color, final boolean bold) {
final TextView label = ui.text("", sizeSp);
label.setTextColor(color);
if (bold)
label.setTypeface(Typeface.DEFAULT_BOLD);
label.setPadding(0, ui.dp(3), 0, ui.dp(3));
panel.contentLayout.addView(label, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
return label;
}

/** Traite la chaîne d'état reçue du laser (null : hors ligne). */
public final void onDeviceText(final String status) {
// display stays the raw status unless a marker index is known.
String display = status;
final boolean nextOnline = status != null;
// Buttons are enabled or disabled only when the online state changes, not on every update.
if (nextOnline != online) {
online = nextOnline;
for (final Button button : panel.buttons)
button.setEnabled(online);
}
if (!online) {
reset();
panel.setStatus("Hors ligne", -1);
return;
}
final long now = SystemClock.elapsedRealtime();
final String[] parts = status.split("\n", -1);
// SETTINGS_CODE is tried first. A line matching neither set gives an empty code, and matchOffset with
// an empty pattern returns -1, so no marker is found.
String code = MenuState.matchOffset(parts[0], SETTINGS_CODE) != -2 ? SETTINGS_CODE
: MenuState.matchOffset(parts[0], MAIN_CODE) != -2 ? MAIN_CODE : "";
// The marker is dropped when the set changes or when no marker has been seen for more than 1250
// ms. Otherwise a line with no blanked letter keeps the previous index.
if (!state.code.equals(code) || now - state.lastUpdate > 1250)
state.index = -1;
state.code = code;
// The second line holds the setting values; any other line count leaves text empty.
state.text = parts.length == 2 ? parts[1] : "";
/* Recherche l'index dans la chaîne reçue. */
final int offset = MenuState.matchOffset(parts[0], code);
if (offset >= 0) {
state.index = offset;
state.lastUpdate = now;
}
/* Dès que le laser affiche le menu des paramètres, l'appui long a abouti. */
if ((menuOpening || keyHeld) && state.code.equals(SETTINGS_CODE))
reset();
// Puts the set's letter back at the marker position. For example, a space at index 2 of a settings
// line becomes 'E'.
if (state.index >= 0)
display = status.substring(0, state.index) + state.code.charAt(state.index) + status.substring(state.index + 1);
panel.setStatus(display, state.index);
refreshLabels();
}

/** Réinitialise tout l'état local dès que le laser n'a plus besoin de la touche Menu. */
public final void reset() {
// Cancels both HoldCheckTask posts and anything else queued on this handler.
handler.removeCallbacksAndMessages(null);
menuOpening = false;
keyHeld = false;
pressIndex = 0;
// session stays null until a connection assigns it, so the link fields are cleared only when it
// exists.
if (session != null) {
session.pendingKey = 0;
session.releaseDeadline = 0;
session.holding = false;
}
for (final Button button : panel.buttons)
button.setPressed(false);
refreshLabels();
}

public final void beginMenuHold() {
// Only one hold is scheduled at a time, never while the settings menu is already shown or the
// laser is offline.
if (!menuOpening && keyHeld && online && !state.code.equals(SETTINGS_CODE)) {
menuOpening = true;
// 32 is the bit given to the first key button in ConnectClickListener (0x20 >> 0).
if (session.pendingKey == 32)
session.holding = true;
// Waits out the rest of the period measured from the press start, at least 1 ms. With
// pressStartTime 1000 and now 5000, the wait is 1000 + 12100 - 5000 = 8100 ms.
final long remaining = Math.max(1, pressStartTime + MENU_GUARD - SystemClock.uptimeMillis());
handler.postDelayed(menuTask, remaining);
}
}

public final void refreshLabels() {
String value = "";
if (!online) {
setTextOrHide(titleView, "");
setTextOrHide(valueView, "");
setTextOrHide(hintView, "");
return;
}
final long held = SystemClock.uptimeMillis() - pressStartTime;
// The normal labels show unless a hold has started or a key has been held for at least 450 ms.
if (!menuOpening && (!keyHeld || held < 450)) {
// A space means no function: either no marker index, or the set has a blank at that position.
final char function = state.index < 0 ? ' ' : state.code.charAt(state.index);
final boolean settings = state.code.equals(SETTINGS_CODE);
String title = "État du laser";
if (function == ' ') {
if (settings)
title = "Réglages de l’appareil";
} else {
switch (function) {
case 'A': title = "Nivellement"; break;
case 'B': title = "Faisceau"; break;
case 'D': title = "Vitesse du rotor"; break;
case 'E': title = "Sensibilité"; break;
case 'W': title = "Réinitialisation"; break;
case 'J': title = "Option inutilisée"; break;
case 'K': title = "Télécommande"; break;
case 'L': title = "Intensité"; break;
case 'M': title = "Modulation"; break;
case 'R': title = "Direction"; break;
case 'S': title = "Maintenance"; break;
case 'T': title = "Antichoc"; break;
default: break;
}
// For example, 'D' gives "D · Vitesse du rotor".
title = function + " · " + title;
}
setTextOrHide(titleView, title);
if (state.index < 0) {
// With no marker on the MALD set, characters 2 and 3 of the value line give intensity and speed.
// For example, "xx35" gives "500 tr/min · 3/5".
if (state.code.equals(MAIN_CODE) && state.text.length() >= 4 && state.text.substring(2, 4).matches("[1-5][0-8]"))
value = (state.text.charAt(3) - '0') * 100 + " tr/min · " + state.text.charAt(2) + "/5";
else if (state.code.equals(SETTINGS_CODE))
value = "Paramètres";
} else if (state.index < state.text.length()) {
final char setting = state.text.charAt(state.index);
switch (function) {
case 'A':
if (setting == '-')
value = "Un axe";
else if (setting == '+')
value = "Désactivé";
else if (setting == '✓')
value = "Un plan";
break;
case 'B':
if (setting == '*')
value = "Clignotant";
else if (setting == ' ')
value = "Éteint";
break;
case 'D':
if (setting >= '0' && setting <= '8')
value = (setting - '0') * 100 + " tr/min";
break;
case 'E':
if (setting >= '1' && setting <= '3')
value = "Niveau " + setting + " · " + (setting - '0') * 5 + " mm/100 m";
break;
case 'T':
if (setting == '✓')
value = "Activé";
else if (setting == ' ')
value = "Désactivé";
break;
case 'K':
// Only this function shows a text for an unrecognised state; the others leave the value empty.
value = setting == '✓' ? "Activée" : setting == ' ' ? "Désactivée" : "État non reconnu";
break;
case 'L':
if (setting >= '1' && setting <= '5')
value = setting + " / 5";
break;
case 'M':
if (setting == 'S' || setting == '-')
value = "Planéité";
else if (setting == 'P')
value = "Alignement";
else if (setting == 'F')
value = "Vacillement";
break;
default:
break;
}
}
setTextOrHide(valueView, value);
// In the settings set with no marker, a navigation hint replaces the general help text.
setTextOrHide(hintView, function == ' ' && settings
? "Sélectionnez un réglage avec les flèches gauche et droite."
: MenuState.describe(function, settings));
return;
}
setTextOrHide(titleView, "Menu de l’appareil");
// The countdown rounds down, with a minimum of 1 s. For example, held 2500 ms gives (5999 - 2500)
// / 1000 = 3 s.
setTextOrHide(valueView, menuOpening
? "Vous pouvez relâcher"
: "Maintenez encore " + Math.max(1, (5999 - held) / 1000) + " s");
setTextOrHide(hintView, menuOpening
? "Ouverture en cours sur le laser. Appuyez sur une touche pour annuler."
: "Gardez le doigt sur Menu / OK.");
}

/**
 * The panel view holding the content layout and the key buttons; the constructor assigns it before
 * createLabel uses it.
 */
public final LaserPanelView panel;

}
