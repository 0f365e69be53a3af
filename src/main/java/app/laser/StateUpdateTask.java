/*
 * Saves what the user typed and flips between activation and transfer mode unless told to keep it.
 * It then drops the request id and rebuilds the activation screen.
 */
package app.laser;

import eu.cynero.laser.Activation;

/** Mémorise les saisies, bascule éventuellement de mode, puis reconstruit l'écran. */
public final class StateUpdateTask implements Runnable
{
    public final Activation activation;
    public final boolean keepMode;

    public StateUpdateTask(Activation context, boolean keep)
    {
        this.activation = context;
        this.keepMode = keep;
    }

    @Override
    public final void run()
    {
        Activation context = this.activation;
        // Reading first keeps the typed values across the rebuild; emptying the id stops it being
        // sent with a later confirmation.
        context.readInputs();
        if (!this.keepMode)
        {
            context.transferMode ^= true;
        }
        context.requestId = "";
        context.buildScreen();
    }
}
