/*
 * Tests the activation screen as Accueil opens it, against a LicenceServer that TestSupport
 * starts. The server keeps each request in received as the route, a space, then the JSON body.
 * Requests are answered on another thread. awaitAnswer therefore waits for inputsLocked to clear
 * while it runs the main looper, because handleResponse unlocks the inputs first of all. The tests
 * cover checks that send nothing, the two request modes, the code step and an answer that arrives
 * once the app is licensed.
 */
package eu.cynero.laser;

import static eu.cynero.laser.TestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.laser.LicenceUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.LicenceServer;

/** Activation as the app opens it, against the licence server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    private LicenceServer server;
    private Activation activation;

    @Before public void openActivation() throws Exception {
        // A new server for each test, so received starts empty, which the tests that assert no
        // request rely on.
        server = TestSupport.startLicenceServer();
        Accueil accueil = Robolectric.buildActivity(Accueil.class).setup().get();
        // Activation is built from the very intent Accueil started, not from a hand-made one.
        Intent opened = shadowOf(accueil).getNextStartedActivity();
        activation = Robolectric.buildActivity(Activation.class, opened).setup().get();
    }

    /**
     * Runs after every test, even a failed one, so no server outlives its test.
     */
    @After public void stopServer() { server.stop(); }

    private void fill(String email, String name, String company) {
        activation.emailField.setText(email);
        if (name != null) activation.nameField.setText(name);
        if (company != null) activation.companyField.setText(company);
    }

    /** Runs the main looper until the request thread has handed its answer back. */
    private void awaitAnswer() throws InterruptedException {
        // Real sleeps give the request thread time to run, and idle runs whatever it posted to the
        // main looper; 750 rounds of 20 ms cap the wait at about 15 seconds.
        for (int i = 0; i < 750 && activation.inputsLocked; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test when no answer unlocked the inputs within the limit.
        assertFalse(activation.inputsLocked);
    }

    /**
     * statusText starts GONE, so a hidden message reads as "" and tests can compare against an
     * empty status.
     */
    private String status() { return activation.statusText.getVisibility() == View.VISIBLE ? activation.statusText.getText().toString() : ""; }

    private JSONObject lastRequest(String route) throws Exception {
        String last = server.received.get(server.received.size() - 1);
        // The assertion message is the whole recorded line, so a failure shows which route was
        // called instead.
        assertTrue(last, last.startsWith(route + " "));
        return new JSONObject(last.substring(route.length() + 1));
    }

    @Test public void requestGoesOutAndTheRefusalIsShown() throws Exception {
        fill("client@example.com", "Jean Dupont", "Dupont BTP");
        click(activation.getWindow().getDecorView(), "Recevoir le code");
        // The click locks the fields at once, before any answer, and the email field reflects that
        // lock.
        assertTrue(activation.inputsLocked);
        assertFalse(activation.emailField.isEnabled());
        awaitAnswer();
        JSONObject sent = lastRequest("demande");
        assertEquals("client@example.com", sent.getString("email"));
        assertEquals("activation", sent.getString("mode"));
        assertEquals(64, sent.getString("appareil").length());
        assertTrue(status(), status().contains("client@example.com") && status().contains("(activation)"));
        assertTrue(activation.emailField.isEnabled());
        // The server's answer carries no request id, so the screen is not rebuilt and no code
        // field exists.
        assertNull(activation.codeField);
    }

    @Test public void wrongInputsAreRefusedAndAFailedCallShowsTheServiceLine() throws Exception {
        fill("client@example", "Jean Dupont", "Dupont BTP");
        click(activation.getWindow().getDecorView(), "Recevoir le code");
        // An address with no dot after the @ is refused on the spot, and nothing is sent.
        assertEquals("Saisissez une adresse e-mail valide.", status());
        // A company of a single space counts as missing, because the typed values are trimmed.
        fill("client@example.com", "Jean Dupont", " ");
        click(activation.getWindow().getDecorView(), "Recevoir le code");
        assertEquals("Indiquez votre nom et votre entreprise.", status());
        fill("client@example.com", "", "Dupont BTP");
        click(activation.getWindow().getDecorView(), "Recevoir le code");
        assertEquals("Indiquez votre nom et votre entreprise.", status());
        assertFalse(activation.inputsLocked);
        assertTrue(server.received.isEmpty());

        // With the server stopped the call fails, and the screen falls back to the line saying the
        // service is unreachable.
        server.stop();
        fill("client@example.com", "Jean Dupont", "Dupont BTP");
        click(activation.getWindow().getDecorView(), "Recevoir le code");
        awaitAnswer();
        assertTrue(status(), status().contains("injoignable"));
    }

    @Test public void codeStepConfirmsWithIdCodeNameAndCompany() throws Exception {
        fill("client@example.com", "Jean Dupont", "Dupont BTP");
        // handleResponse is called directly with a request id, so the code field appears without a
        // first server call. The name and company typed before the rebuild are kept by readInputs.
        activation.handleResponse(new JSONObject().put("etat", "code_envoye").put("demande", "D-42").put("message", "Code envoyé."));
        assertEquals("Code envoyé.", status());
        activation.codeField.setText("1234567");
        click(activation.getWindow().getDecorView(), "Confirmer le code");
        // Seven digits are refused locally, as the received list confirms.
        assertEquals("Le code doit contenir 8 chiffres.", status());
        assertTrue(server.received.isEmpty());
        activation.codeField.setText("12345678");
        click(activation.getWindow().getDecorView(), "Confirmer le code");
        awaitAnswer();
        JSONObject sent = lastRequest("confirmer");
        assertEquals("D-42", sent.getString("demande"));
        assertEquals("12345678", sent.getString("code"));
        assertEquals("Jean Dupont", sent.getString("nom"));
        assertEquals("Dupont BTP", sent.getString("societe"));
        // The server refuses the code, so no proof is stored and the screen stays open.
        assertTrue(status(), status().contains("refusée"));
        assertFalse(LicenceUtils.isLicenced(activation));
        assertFalse(activation.isFinishing());
    }

    @Test public void transferModeAndRestart() throws Exception {
        // The switch button rebuilds the screen in transfer mode, without the name and company
        // fields.
        click(activation.getWindow().getDecorView(), "Transférer une licence existante");
        assertTrue(activation.transferMode);
        assertNull(activation.nameField);
        fill("client@example.com", null, null);
        click(activation.getWindow().getDecorView(), "Recevoir le code");
        awaitAnswer();
        JSONObject sent = lastRequest("demande");
        assertEquals("transfert", sent.getString("mode"));
        // In transfer mode the request carries neither a name nor a company.
        assertFalse(sent.has("nom"));
        assertTrue(status(), status().contains("(transfert)"));

        activation.handleResponse(new JSONObject().put("demande", "D-43"));
        activation.codeField.setText("12345678");
        click(activation.getWindow().getDecorView(), "Confirmer le code");
        awaitAnswer();
        sent = lastRequest("confirmer");
        assertFalse(sent.has("nom") || sent.has("societe"));
        // Restart clears the request id and the code field but keeps the mode and the typed
        // address.
        click(activation.getWindow().getDecorView(), "Recommencer");
        assertEquals("", activation.requestId);
        assertNull(activation.codeField);
        assertTrue(activation.transferMode);
        assertEquals("client@example.com", activation.emailField.getText().toString());
    }

    @Test public void anAnswerOnceLicensedOpensAccueil() throws Exception {
        // With a proof already stored, any answer, even one without an id or a message, starts
        // Accueil and finishes.
        TestSupport.grantLicence(activation, "client@example.com");
        activation.handleResponse(new JSONObject().put("etat", "active"));
        assertTrue(activation.isFinishing());
        assertEquals(Accueil.class.getName(), shadowOf(activation).getNextStartedActivity().getComponent().getClassName());
    }
}
