/*
 * Forwards the system back gesture to the home activity it was built with, so all back handling
 * stays in that activity's goBack method.
 */
package app.laser;

import android.window.OnBackInvokedCallback;

import eu.cynero.laser.Accueil;

/** Rappel du bouton Retour matériel. */
public final class BackCallback implements OnBackInvokedCallback
{
    public final Accueil mContext;

    public BackCallback(Accueil context)
    {
        this.mContext = context;
    }

    @Override
    public final void onBackInvoked()
    {
        this.mContext.goBack();
    }
}
