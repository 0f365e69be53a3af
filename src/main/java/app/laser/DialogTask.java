/*
 * Runs deferred one-off UI actions whose target type depends on the mode. Mode 0 expects a
 * GuideScreen and opens the address help diagram, and mode 1 expects a Dialog to dismiss. Mode 2
 * expects a UiFactory whose activity shows the About box, and every other mode expects a
 * BluetoothLink whose socket is closed. Each branch casts without checking, so the caller must
 * pair mode and target.
 */
package app.laser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Action simple differee sur l'interface : elle ouvre l'aide de la plaque,
 * ferme une boite de dialogue, affiche la fenetre « À propos » ou agit sur la liaison.
 */
public final class DialogTask implements Runnable
{
    public final Object target;
    public final int mode;

    /** Conserve la cible attendue par l'action : interface, boite de dialogue, fabrique ou liaison. */
    public DialogTask(Object target, int mode)
    {
        this.target = target;
        this.mode = mode;
    }

    @Override
    public final void run()
    {
        switch (this.mode)
        {
            case 0: GuideScreen screen = (GuideScreen) target;
                    // Uses the screen's own activity and UiFactory so the help opens over the
                    // guide with the same styling.
                    AddressDiagramView.showAddressHelp(screen.activity, screen.helper); break;
            case 1: ((Dialog) target).dismiss(); break;
            case 2:
            {
                UiFactory helper = (UiFactory) target;
                Context activity = helper.activity;
                // The version line stays empty if the package lookup fails, so the About box still
                // opens without it.
                String version = "";
                try
                {
                    version = "Version " + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                }
                catch (PackageManager.NameNotFoundException ignored)
                {
                }
                // A null listener on the positive button simply lets it close the dialog.
                new AlertDialog.Builder(activity)
                        .setTitle("À propos")
                        .setMessage("Télécommande NORVIK pour LEVALIGN expert\n" + version
                                + "\n\nNORVIK a développé cette application indépendante"
                                + " pour faciliter la prise en main et la commande"
                                + " Bluetooth du laser LEVALIGN expert.\n\nElle ne se substitue"
                                + " à aucune application officielle de PRÜFTECHNIK"
                                + " ou de Fluke. Ces marques sont citées pour"
                                + " identifier le matériel compatible.")
                        .setPositiveButton("Fermer", null)
                        .show();
                break;
            }
            // Every mode above 2 lands here, so the target must then be a BluetoothLink.
            default: ((BluetoothLink) target).closeSocket(); break;
        }
    }
}
