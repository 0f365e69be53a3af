/*
 * Robolectric tests for how Accueil starts and navigates. With no stored proof, Accueil starts
 * Activation and finishes. With a proof written by TestSupport.grantLicence, it stays open on the
 * home section. The later tests press buttons by their visible text through TestSupport.click.
 * They then check the section number that each screen sets, and the path back through goBack,
 * onBackPressed and recreate.
 */
package eu.cynero.laser;

import static eu.cynero.laser.TestSupport.click;
import static eu.cynero.laser.TestSupport.findText;
import static eu.cynero.laser.TestSupport.grantLicence;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccueilTest {
    /**
     * Application context whose "admls_droit" preferences hold the proof and the address that
     * Accueil checks at start.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private static Accueil start() {
        // setup runs the activity through create, start and resume, so the licence check has
        // already run when get returns.
        return Robolectric.buildActivity(Accueil.class).setup().get();
    }

    @Test public void withoutProofTheStartOpensActivation() {
        Accueil accueil = start();
        assertEquals(Activation.class.getName(), shadowOf(accueil).getNextStartedActivity().getComponent().getClassName());
        // Accueil both starts Activation and finishes itself, so Back cannot return to a home
        // screen shown without a licence.
        assertTrue(accueil.isFinishing());
    }

    @Test public void aValidProofShowsTheHomeScreen() throws Exception {
        grantLicence(context, "client@example.com");
        Accueil accueil = start();
        assertFalse(accueil.isFinishing());
        assertNull(shadowOf(accueil).getNextStartedActivity());
        assertEquals(Accueil.HOME_SECTION, accueil.section);
        assertNotNull(findText(accueil.rootLayout, "Connecter le laser"));
    }

    @Test public void aProofForAnotherAddressOrAChangedOneIsRefused() throws Exception {
        grantLicence(context, "client@example.com");
        // Changing only the stored address, while the proof stays as granted, must be enough for
        // the start to refuse the licence.
        context.getSharedPreferences("admls_droit", Context.MODE_PRIVATE).edit().putString("adresse", "autre@example.com").commit();
        assertTrue(start().isFinishing());
        grantLicence(context, "client@example.com");
        String proof = context.getSharedPreferences("admls_droit", Context.MODE_PRIVATE).getString("preuve", "");
        // A character that is 'A' becomes 'B' and any other character becomes 'A', so the altered
        // proof always differs in exactly one place; the proof must be at least 11 characters
        // long.
        String changed = (proof.charAt(10) == 'A' ? 'B' : 'A') + "";
        context.getSharedPreferences("admls_droit", Context.MODE_PRIVATE).edit().putString("preuve", proof.substring(0, 10) + changed + proof.substring(11)).commit();
        Accueil accueil = start();
        assertTrue(accueil.isFinishing());
        assertEquals(Activation.class.getName(), shadowOf(accueil).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void homeButtonsOpenTheirScreens() throws Exception {
        grantLicence(context, "client@example.com");
        Accueil accueil = start();
        click(accueil.rootLayout, "À propos");
        AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(about).getMessage().toString().contains("Version 1.0"));
        about.dismiss();
        // Reaches the logo through the first child at each of three levels of rootLayout, so a
        // change to the header's layout tree breaks this line.
        View logo = ((ViewGroup) ((ViewGroup) accueil.rootLayout.getChildAt(0)).getChildAt(0)).getChildAt(0);
        assertEquals("Ouvrir le site Vendor dans le navigateur", logo.getContentDescription());
        logo.performClick();
        Intent site = shadowOf(accueil).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https", site.getData().getScheme());
        click(accueil.rootLayout, "Simulation");
        // The numbers checked here and below are 1 for the simulation, 4 for the connection screen
        // and 3 for help; each goBack returns home before the next button is pressed.
        assertEquals(1, accueil.section);
        assertNotNull(accueil.laserSession);
        accueil.goBack();
        click(accueil.rootLayout, "Connecter le laser");
        assertEquals(4, accueil.section);
        assertNotNull(findText(accueil.rootLayout, "Connexion Bluetooth"));
        accueil.goBack();
        click(accueil.rootLayout, "Aide");
        assertEquals(3, accueil.section);
        assertNotNull(accueil.helpScreen);
    }

    @Test public void backNavigationAndRecreation() throws Exception {
        grantLicence(context, "client@example.com");
        ActivityController<Accueil> controller = Robolectric.buildActivity(Accueil.class).setup();
        Accueil accueil = controller.get();
        click(accueil.rootLayout, "Simulation");
        // The on-screen arrow leaves the simulation for home and sets laserSession back to null.
        click(accueil.rootLayout, "←");
        assertEquals(Accueil.HOME_SECTION, accueil.section);
        assertNull(accueil.laserSession);
        click(accueil.rootLayout, "Connecter le laser");
        click(accueil.rootLayout, "Aide");
        assertEquals(3, accueil.section);
        // recreate destroys the activity and builds a new one, so section 3 must be restored in
        // the new instance, which is read again from the controller.
        controller.recreate();
        accueil = controller.get();
        assertEquals(3, accueil.section);
        accueil.onBackPressed();
        // Help was opened from the connection screen, so Back returns to section 4 rather than
        // home; after that, one goBack reaches home and a second one finishes the activity.
        assertEquals(4, accueil.section);
        accueil.goBack();
        accueil.goBack();
        assertTrue(accueil.isFinishing());
    }
}
