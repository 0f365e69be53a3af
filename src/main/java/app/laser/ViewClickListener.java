/*
 * Handles clicks for several controls, chosen by kind, with one captured target whose type depends
 * on that kind. Kind 0 shows the address help, 1 dismisses a dialog, 2 runs a runnable, and any
 * other kind opens a web page in a browser.
 */
package app.laser;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import eu.cynero.laser.Accueil;

/** Actions de clic partagées par plusieurs contrôles, choisies par numéro. */
public final class ViewClickListener implements View.OnClickListener {
public final int kind;
public final Object target;

public ViewClickListener(final Object owner, final int type) {
kind = type;
target = owner;
}

@Override public final void onClick(final View view) {
switch (kind) {
case 0:
final Accueil activity = (Accueil) target;
AddressDiagramView.showAddressHelp(activity, activity.ui);
break;
case 1:
((Dialog) target).dismiss();
break;
case 2:
((Runnable) target).run();
break;
default:
// Other kinds expect a UiFactory target, so that its activity can start the intent.
final Activity context = ((UiFactory) target).activity;
try {
context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.fabricant-laser.example/")));
} catch (final ActivityNotFoundException | SecurityException ignored) {
Toast.makeText(context, "Impossible d’ouvrir le navigateur. Rendez-vous sur www.fabricant-laser.example.",
Toast.LENGTH_LONG).show();
}
}
}
}
