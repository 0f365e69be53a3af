/*
 * Runs one of several deferred jobs chosen by kind, using two captured objects whose types depend
 * on that kind. Kind 0 opens the direct-connection dialog, kind 1 saves the device address, kind 2
 * passes a JSON response to Activation, and kind 3 scrolls a guide section into view. Any other
 * kind runs a runnable unless its link has stopped. The casts throw ClassCastException if first
 * and second do not match the kind.
 */
package app.laser;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import eu.cynero.laser.Accueil;
import eu.cynero.laser.Activation;

import org.json.JSONObject;

/** Tâches différées de l'application, choisies par numéro, avec leurs deux objets capturés. */
public final class ActionRunnable implements Runnable {
public final int kind;
public final Object first, second;

public ActionRunnable(final Object target, final Object result, final int type) {
kind = type;
first = target;
second = result;
}

@SuppressWarnings("deprecation") @Override public final void run() {
switch (kind) {
default:
// The captured callback runs only while the link is not stopped, so jobs queued before a stop do
// nothing.
final BluetoothLink target = (BluetoothLink) first;
final Runnable result = (Runnable) second;
if (!target.stopped) result.run();
break;
case 1:
final Accueil activity = (Accueil) first;
final BluetoothDevice device = (BluetoothDevice) second;
// apply writes asynchronously; kind 0 later reads this value to prefill its input.
activity.getSharedPreferences("liaison", Context.MODE_PRIVATE).edit()
.putString("adresse", device.getAddress())
.apply();
break;
case 0:
final Accueil owner = (Accueil) first;
final BluetoothAdapter adapter = (BluetoothAdapter) second;
final EditText input = new EditText(owner);
input.setHint("BT-ADR · 12 caractères");
input.setSingleLine(true);
// Prefills the last saved address, or an empty field when none is stored.
input.setText(owner.getSharedPreferences("liaison",
Context.MODE_PRIVATE).getString("adresse", ""));
final AlertDialog dialogue = new AlertDialog.Builder(owner)
.setTitle("Connexion directe du laser")
.setMessage("Recopiez les 12 caractères de la ligne BT-ADR de votre laser, avec ou sans "
+ "les deux-points. La connexion est sans jumelage ni authentification. "
+ "Les touches seront disponibles après identification du laser.")
.setView(input)
.setNeutralButton("Voir la plaque", null)
.setNegativeButton("Annuler", null)
.setPositiveButton("Connecter",
new ConnectClickListener(owner, input, adapter))
.show();
/* Remplace le comportement par défaut pour garder la boîte de dialogue ouverte. */
dialogue.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(
new ViewClickListener(owner, 0));
break;
case 2:
final Activation license = (Activation) first;
final JSONObject response = (JSONObject) second;
license.handleResponse(response);
break;
case 3:
final GuideScreen guide = (GuideScreen) first;
final android.widget.TextView section = (android.widget.TextView) second;
// Scrolls the least distance needed. A section above the viewport is aligned to its top, one below
// is aligned to its bottom, and a visible section causes no scroll.
int offset = guide.tabScroll.getScrollY();
if (section.getTop() < offset)
guide.tabScroll.scrollTo(0, section.getTop());
else if (section.getBottom() > offset + guide.tabScroll.getHeight())
guide.tabScroll.scrollTo(0, section.getBottom() - guide.tabScroll.getHeight());
break;
}
}
}
