/*
 * Exercises the help guide that Accueil opens from its "Aide" button, with a licence proof stored
 * before each activity start. Each test opens the guide through openHelp and then works it only by
 * clicking views found by their exact text. It checks the GuideScreen fields (tabBar,
 * contentLayout, selected, pages, fontSize) and the dialogs the guide shows. The tests cover
 * chapter and page tabs with the "Suite" link, the text size limits and how the size is kept in
 * the "lecture" preferences, figures read from the external files directory, and the plate and
 * licence pages.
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
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.laser.GuidePage;
import app.laser.GuideScreen;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The help guide (assets/guide.txt) as Accueil opens it. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    private Accueil accueil;

    /**
     * The licence is stored before the activity is built, so Accueil already finds the proof when
     * it starts; setup() takes the activity through create, start and resume.
     */
    @Before public void start() throws Exception {
        grantLicence(RuntimeEnvironment.getApplication(), "client@example.com");
        accueil = Robolectric.buildActivity(Accueil.class).setup().get();
    }

    /**
     * Returns the screen that Accueil holds in helpScreen, so that field must be set while the
     * click is handled.
     */
    private GuideScreen openHelp() {
        click(accueil.rootLayout, "Aide");
        return accueil.helpScreen;
    }

    /**
     * Scans only the direct children of contentLayout and returns the first ImageView, or null
     * when the page shows no figure.
     */
    private ImageView figure(GuideScreen guide) {
        for (int i = 0; i < guide.contentLayout.getChildCount(); i++)
            if (guide.contentLayout.getChildAt(i) instanceof ImageView) return (ImageView) guide.contentLayout.getChildAt(i);
        return null;
    }

    @Test public void chaptersPagesAndSuite() {
        GuideScreen guide = openHelp();
        // The header is the first child of the root layout's first child; the test depends on
        // exactly this nesting.
        LinearLayout header = (LinearLayout) ((LinearLayout) accueil.rootLayout.getChildAt(0)).getChildAt(0);
        // Once the guide is open, the header shows chapter names instead of the "Aide" button.
        assertNull(findText(header, "Aide"));
        assertNotNull(findText(header, "Laser"));
        assertNotNull(findText(header, "Application"));
        // The opening chapter shows two page tabs, and its first page is shown by default.
        assertEquals(2, guide.tabBar.getChildCount());
        assertNotNull(findText(guide.contentLayout, "PRÜFTECHNIK   /   2011   ·   p. 8   ·   Adaptation NORVIK"));
        click(guide.tabBar, "Fonctions principales");
        assertEquals(1, guide.selected);
        assertNotNull(findText(guide.contentLayout, "D · Vitesse du rotor"));
        // The last page of a chapter has no "Suite" link, while on the first page the link moves
        // selected from 0 to 1.
        assertNull(findText(guide.contentLayout, "Suite   ·   Fonctions principales   →"));
        click(guide.tabBar, "Clavier et affichage");
        click(guide.contentLayout, "Suite   ·   Fonctions principales   →");
        assertEquals(1, guide.selected);
        // Choosing another chapter rebuilds the tabs; "Application" has three pages, one of them
        // "Simulation".
        click(header, "Application");
        assertEquals(3, guide.tabBar.getChildCount());
        assertNotNull(findText(guide.tabBar, "Simulation"));
        assertNotNull(findText(guide.contentLayout, "NORVIK   /   MODE D’EMPLOI"));
        // A heading with no page under it, as in "#Réglages" followed by "#Application".
        guide.pages.removeIf(page -> ((GuidePage) page).chapter == 1);
        // Once the pages of chapter 1 are removed, choosing that chapter empties both the tab bar
        // and the content, and nothing fails.
        click(header, "Réglages");
        assertEquals(0, guide.tabBar.getChildCount());
        assertEquals(0, guide.contentLayout.getChildCount());
    }

    @Test public void textSizeStaysWithinBoundsAndIsKept() {
        GuideScreen guide = openHelp();
        // A single A+ press takes the size from 14 to 16, so one step is 2. Six presses from 16
        // would go past 24 and seven A− presses from 24 would go below 14, so the two asserts
        // prove both limits.
        assertEquals(16, guide.fontSize);
        for (int i = 0; i < 6; i++) click(accueil.rootLayout, "A+");
        assertEquals(24, guide.fontSize);
        for (int i = 0; i < 7; i++) click(accueil.rootLayout, "A−");
        assertEquals(14, guide.fontSize);
        click(accueil.rootLayout, "A+");
        // getTextSize is in pixels, and dividing it by scaledDensity gives sp again, which shows
        // the page text follows fontSize.
        assertEquals(16, findText(guide.contentLayout, "Choisir une fonction").getTextSize() / accueil.getResources().getDisplayMetrics().scaledDensity, 0.01);
        // Two goBack calls leave the guide. A new GuideScreen then starts at the kept size, which
        // the "taille" key of "lecture" also holds.
        accueil.goBack();
        accueil.goBack();
        assertEquals(16, new GuideScreen(accueil, accueil.ui).fontSize);
        assertEquals(16, accueil.getSharedPreferences("lecture", 0).getInt("taille", 0));
    }

    @Test public void aPlacedFigureShowsAndEnlargesOtherwiseItIsSkipped() throws Exception {
        GuideScreen guide = openHelp();
        // No figure file exists yet, so the first page is shown without an image.
        assertNull(figure(guide));
        // Figures are looked up in the figures folder of the external files directory. mkdirs
        // returns false when the folder already exists, which is why isDirectory is checked as
        // well.
        File figures = new File(accueil.getExternalFilesDir(null), "figures");
        assertTrue(figures.mkdirs() || figures.isDirectory());
        try (FileOutputStream out = new FileOutputStream(new File(figures, "clavier.png"))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Clicking the tab shows the page again, so the new PNG is picked up.
        click(guide.tabBar, "Clavier et affichage");
        ImageView image = figure(guide);
        assertNotNull(image);
        image.performClick();
        // The enlarged figure is the latest dialog, and its "×" button closes it.
        Dialog enlarged = ShadowDialog.getLatestDialog();
        assertTrue(enlarged.isShowing());
        click(enlarged.getWindow().getDecorView(), "×");
        assertFalse(enlarged.isShowing());
    }

    @Test public void plateButtonAndLicencePage() {
        GuideScreen guide = openHelp();
        click(accueil.rootLayout, "Application");
        // On the Application chapter, "Voir la plaque" opens an AlertDialog with the Bluetooth
        // address title.
        click(guide.contentLayout, "Voir la plaque");
        AlertDialog plate = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Adresse Bluetooth du laser", shadowOf(plate).getTitle().toString());
        plate.dismiss();
        // Idling the main looper lets the dismissal finish before the next click.
        shadowOf(Looper.getMainLooper()).idle();
        click(guide.tabBar, "Licence et transfert");
        // The licence page shows the address that grantLicence stored.
        assertNotNull(findText(guide.contentLayout, "Adresse vérifiée   client@example.com"));
    }
}
