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
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Action simple differee sur l'interface : elle ouvre l'aide de la plaque,
 * ferme une boite de dialogue, affiche la fenetre « À propos » ou agit sur la liaison.
 */
public final class DialogTask implements Runnable
{
    public final Object mContext;
    public final int mMode;

    /** Conserve la cible attendue par l'action : interface, boite de dialogue, fabrique ou liaison. */
    public DialogTask(Object target, int mode)
    {
        this.mContext = target;
        this.mMode = mode;
    }

    @Override
    public final void run()
    {
        int mode = this.mMode;
        Object context = this.mContext;
        switch (mode)
        {
            case 0: GuideScreen screen = (GuideScreen) context;
                    // Uses the screen's own activity and UiFactory so the help opens over the
                    // guide with the same styling.
                    AddressDiagramView.showAddressHelp(screen.activity, screen.helper); break;
            case 1: ((Dialog) context).dismiss(); break;
            case 2:
            {
                UiFactory helper = (UiFactory) context;
                Context activity = helper.activity;
                // The version line stays empty if the package lookup fails, so the About box still
                // opens without it.
                String version = "";
                try
                {
                    Context ctx = activity;
                    PackageManager pm = ctx.getPackageManager();
                    String nom = ctx.getPackageName();
                    PackageInfo info = pm.getPackageInfo(nom, 0);
                    String versionName = info.versionName;
                    version = "Version " + versionName;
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
            default: ((BluetoothLink) context).closeSocket(); break;
        }
    }
}
