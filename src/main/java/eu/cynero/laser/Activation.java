/*
 * Licence screen shown while the app is not licensed. The user gives an e-mail address, and a name
 * and company unless transferring an existing licence; SubmitTask checks them and RequestTask asks
 * the licence server for a code. Once the answer carries a request id (demande) the screen is
 * rebuilt with the 8-digit code field, and the confirmation stores the signed proof through
 * LicenceUtils.postRequest. The typed values are copied into fields by readInputs, so that they
 * survive every rebuild of the screen.
 */
package eu.cynero.laser;

import app.laser.InsetsListener;
import app.laser.LicenceUtils;
import app.laser.StateUpdateTask;
import app.laser.SubmitTask;
import app.laser.UiFactory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/** Activation ou transfert de la licence sur cet appareil. */
public final class Activation extends Activity {
    public UiFactory ui;
    public String email = "", personName = "", companyName = "", requestId = "";
    public boolean transferMode, inputsLocked;
    /** Name and company fields are null in transfer mode, the code field until a request id is known. */
    public EditText emailField, nameField, companyField, codeField;
    public TextView statusText;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        ui = new UiFactory(this);
        buildScreen();
    }

    public void buildScreen() {
        boolean confirm = !requestId.isEmpty();
        LinearLayout root = ui.row(true); root.setGravity(Gravity.TOP); root.setBackgroundColor(-985862);
        root.setOnApplyWindowInsetsListener(new InsetsListener(0));
        LinearLayout header = ui.section(root); header.setMinimumHeight(ui.dp(60));
        header.addView(ui.logo(), ui.dp(96), ui.dp(48));
        TextView title = ui.title(transferMode ? "Transfert de licence" : "Activation", 20);
        title.setPadding(ui.dp(14), 0, ui.dp(8), 0); header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ScrollView scroll = new ScrollView(this); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout body = ui.row(true); body.setGravity(Gravity.TOP); body.setPadding(ui.unit, ui.dp(14), ui.unit, ui.dp(14));
        scroll.addView(body, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        body.addView(ui.text(transferMode
                ? "Saisissez l’adresse e-mail de votre licence pour la transférer sur ce téléphone."
                : "Saisissez vos coordonnées pour recevoir un code d’activation par e-mail.", 15));
        emailField = addField(body, "Adresse e-mail", email, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        nameField = transferMode ? null : addField(body, "Nom", personName, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        companyField = transferMode ? null : addField(body, "Entreprise", companyName, InputType.TYPE_CLASS_TEXT);
        codeField = confirm ? addField(body, "Code à 8 chiffres reçu par e-mail", "", InputType.TYPE_CLASS_NUMBER) : null;
        statusText = ui.text("", 15); statusText.setTextColor(-5951712); statusText.setVisibility(View.GONE);
        body.addView(statusText, fullWidth());
        body.addView(ui.button(confirm ? "Confirmer le code" : "Recevoir le code", new SubmitTask(this, 0), true), fullWidth());
        if (confirm) body.addView(ui.button("Recommencer", new StateUpdateTask(this, true), false), fullWidth());
        body.addView(ui.button(transferMode ? "Activer une nouvelle licence" : "Transférer une licence existante", new StateUpdateTask(this, false), false), fullWidth());
        setContentView(root);
        setInputsLocked(inputsLocked);
    }

    private EditText addField(LinearLayout body, String hint, String value, int type) {
        EditText field = new EditText(this);
        field.setHint(hint); field.setText(value); field.setInputType(type); field.setSingleLine(true);
        body.addView(field, fullWidth());
        return field;
    }

    private LinearLayout.LayoutParams fullWidth() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = ui.dp(10);
        return params;
    }

    /** Copies the shown fields; a hidden field keeps the value typed before. */
    public void readInputs() {
        email = emailField.getText().toString().trim();
        if (nameField != null) personName = nameField.getText().toString().trim();
        if (companyField != null) companyName = companyField.getText().toString().trim();
    }

    public void showMessage(String message) {
        statusText.setText(message);
        statusText.setVisibility(View.VISIBLE);
    }

    public void setInputsLocked(boolean locked) {
        inputsLocked = locked;
        for (EditText field : new EditText[]{emailField, nameField, companyField, codeField})
            if (field != null) field.setEnabled(!locked);
    }

    public void handleResponse(JSONObject response) {
        setInputsLocked(false);
        if (LicenceUtils.isLicenced(this)) { startActivity(new Intent(this, Accueil.class)); finish(); return; }
        String id = response.optString("demande");
        if (!id.isEmpty()) { readInputs(); requestId = id; buildScreen(); }
        String message = response.optString("message");
        if (!message.isEmpty()) showMessage(message);
        else if (id.isEmpty()) showMessage("Le service d’activation est injoignable. Vérifiez la connexion Internet et réessayez.");
    }
}
