/*
 * Runs on the UI thread in one of two modes. Mode 0 validates the activation form and starts a
 * background RequestTask. Any other mode passes an empty JSON object to the activity's response
 * handler, which is how RequestTask reports a failed call.
 */
package app.laser;

import android.util.Patterns;

import eu.cynero.laser.Activation;

import org.json.JSONObject;

/**
 * Lancement de la requête ou de la confirmation selon l'étape d'activation,
 * ou traitement d'un échec avec une réponse vide.
 */
public final class SubmitTask implements Runnable
{
    public final int mMode;
    public final Activation mContext;

    public SubmitTask(Activation context, int mode)
    {
        this.mMode = mode;
        this.mContext = context;
    }
    @Override
    public final void run()
    {
        int mode = this.mMode;
        Activation context = this.mContext;
        switch (mode)
        {
            // While a request is in flight the inputs stay locked, so a second tap does nothing;
            // readInputs must run before the checks because they test the copied email and name
            // fields.
            case 0: if (context.inputsLocked) { break; }
                    context.readInputs();
                    if (!Patterns.EMAIL_ADDRESS
                            .matcher(context.email).matches())
                    {
                        context.showMessage("Saisissez une adresse e-mail valide.");
                        break;
                    }
                    if (!context.transferMode && (context.personName.isEmpty()
                            || context.companyName.isEmpty()))
                    {
                        context.showMessage("Indiquez votre nom et votre entreprise.");
                        break;
                    }
                    // A present code field marks the confirmation step. The length test counts
                    // characters, so "1234567" is refused and "12345678" passes.
                    String code = context.codeField == null ? ""
                            : context.codeField.getText().toString();
                    if (context.codeField != null && code.length() != 8)
                    {
                        context.showMessage("Le code doit contenir 8 chiffres.");
                        break;
                    }
                    boolean confirm = context.codeField != null;
                    // Locking before the worker thread starts closes the window for a duplicate
                    // submission.
                    context.setInputsLocked(true);
                    context.statusText.setVisibility(8);
                    new Thread(new RequestTask(context, confirm, code),
                            "Activation-NORVIK").start();
                    break;
            default:
                context.handleResponse(new JSONObject());
                break;
        }
    }
}
