/*
 * Performs the network side of activation on a worker thread. It builds a JSON body from the
 * activity's copied fields, posts it through LicenceUtils to either the request or the confirm
 * endpoint, and hands the answer back to the UI thread. Success goes through ActionRunnable with
 * mode 2. Any exception, from building the JSON or from the call, becomes SubmitTask mode 1, so
 * the screen receives an empty response instead of the thread dying.
 */
package app.laser;

import eu.cynero.laser.Activation;

import org.json.JSONObject;

/**
 * Envoie hors de l'interface la demande ou la confirmation d'activation par
 * LicenceUtils, puis renvoie le resultat sur l'interface.
 */
public final class RequestTask implements Runnable
{
    public final Activation mContext;
    public final boolean mConfirm;
    public final String mCode;

    /** Prepare l'appel de la demande ou de la confirmation du code. */
    public RequestTask(Activation context, boolean confirmStep, String enteredCode)
    {
        this.mContext = context;
        this.mConfirm = confirmStep;
        this.mCode = enteredCode;
    }

    @Override
    public final void run()
    {
        Activation context = this.mContext;
        String code = this.mCode;
        JSONObject response;
        try
        {
            JSONObject request = new JSONObject()
                    .put("email", context.email)
                    .put("mode", context.transferMode ? "transfert" : "activation");
            boolean confirm = this.mConfirm;
            // The confirm body adds the stored request id and the typed code, and in activation
            // mode also the person and company names; transfer mode sends neither.
            if (confirm)
            {
                request.put("demande", context.requestId).put("code", code);
                if (!context.transferMode)
                {
                    request.put("nom", context.personName)
                            .put("societe", context.companyName);
                }
            }
            String path;
            if (confirm)
            {
                path = "confirmer";
            }
            else
            {
                path = "demande";
            }
            response = LicenceUtils.postRequest(context.getApplicationContext(), path, request);
            context.runOnUiThread(new ActionRunnable(context, response, 2));
        }
        catch (Exception failure)
        {
            context.runOnUiThread(new SubmitTask(context, 1));
        }
    }
}
