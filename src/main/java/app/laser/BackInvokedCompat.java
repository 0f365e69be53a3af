/*
 * Registers a back callback on the API 33 back-invoked dispatcher at the default priority. Kept in
 * its own class so that the activity loads no API 33 type on older versions.
 */
package app.laser;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/** Enregistrement du rappel Retour (API 33 et plus). */
public final class BackInvokedCompat {
    public static void register(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
