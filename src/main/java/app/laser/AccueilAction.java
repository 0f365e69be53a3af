/*
 * Runs one home-screen action chosen by the number given at construction, so a single Runnable
 * type serves several buttons. Each case calls back into the Accueil activity for sections,
 * permissions, system settings or disconnection, and unknown numbers fall back to section 3.
 */
package app.laser;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;

import eu.cynero.laser.Accueil;

/** Actions de l'écran d'accueil, choisies par numéro. */
public final class AccueilAction implements Runnable {
public final int actionId;
public final Accueil owner;

public AccueilAction(final Accueil owner, final int actionId) {
this.actionId = actionId;
this.owner = owner;
}

@Override public final void run() {
switch (actionId) {
// Request code 7 is passed back to the activity's permission result callback.
case 0: owner.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 7); break;
case 1: owner.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)); break;
case 2: owner.showSection(4); break;
case 3: AddressDiagramView.showAddressHelp(owner, owner.ui); break;
case 4: owner.showSection(1); break;
case 5: owner.showSection(3); break;
case 6: owner.showSection(4); break;
case 7: owner.showSection(4); break;
case 8: owner.goBack(); break;
default:
owner.showSection(3);
break;
}
}
}
