/*
 * Drives the laser simulation that Accueil opens from "Simulation", through the LaserMenu it keeps
 * in laserSession, with a licence proof granted before the activity starts. Tests press the menu's
 * buttons and move the main looper's clock forward for long presses and timeouts. They then check
 * the section, the cursor position, the values being edited and the panel status. Commits are
 * proved by reading savedValues back through a new LaserMenu on the same ui, and one test also
 * writes the "simulation_laser" preferences directly. Some tests set savedValues entries by hand
 * to reach a state quickly.
 */
package eu.cynero.laser;

import static eu.cynero.laser.TestSupport.click;
import static eu.cynero.laser.TestSupport.grantLicence;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.laser.LaserMenu;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The simulation as Accueil builds it: LaserMenu on a LaserPanelView. */
@RunWith(RobolectricTestRunner.class)
public class SimulationTest {
    private Accueil accueil;
    private LaserMenu menu;

    @Before public void openSimulation() throws Exception {
        grantLicence(RuntimeEnvironment.getApplication(), "client@example.com");
        accueil = Robolectric.buildActivity(Accueil.class).setup().get();
        click(accueil.rootLayout, "Simulation");
        menu = accueil.laserSession;
    }

    /**
     * Moves the main looper's clock forward by millis and runs the delayed tasks that fall due;
     * idle(0) runs only the tasks already due.
     */
    private static void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    /**
     * MENU opens section 1 with the cursor on index 0. A right press then + edits setting 1, and a
     * second MENU press goes back to section 0 and commits. The commit shows in the status line
     * and in a new LaserMenu that reads 1.
     */
    @Test public void menuOkOpensMenuOneAndCommitsASettingReadBackByANewMenu() {
        assertEquals("MALD T\nS✓56", menu.panel.status);
        menu.menuButton.performClick();
        assertEquals(1, menu.section);
        assertEquals(0, menu.panel.selectedIndex);
        menu.rightButton.performClick();
        menu.increaseButton.performClick();
        assertEquals("2/4     A   Nivellement", menu.titleView.getText().toString());
        assertEquals("Sur un axe", menu.subtitleView.getText().toString());
        menu.menuButton.performClick();
        assertEquals(0, menu.section);
        assertEquals("MALD T\nS-56", menu.panel.status);
        assertEquals(1, new LaserMenu(accueil, accueil.ui).savedValues[1]);
    }

    /**
     * Power stops the laser: the status reads "À l’arrêt" and the device button is disabled. A
     * second press starts it again.
     */
    @Test public void powerStopsAndRestartsOrAsksForTheLevellingMode() {
        menu.powerButton.performClick();
        assertFalse(menu.running);
        assertEquals("À l’arrêt", menu.panel.status);
        assertFalse(menu.deviceButton.isEnabled());
        menu.powerButton.performClick();
        assertTrue(menu.running);
        // With setting 1 at 1, a stop and restart shows a list dialog instead of restarting at
        // once. Picking item 2 restarts the laser and saves 2 into setting 1.
        menu.savedValues[1] = 1;
        menu.powerButton.performClick();
        menu.powerButton.performClick();
        assertFalse(menu.running);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(2);
        assertTrue(menu.running);
        assertEquals(2, menu.savedValues[1]);
        assertEquals(2, new LaserMenu(accueil, accueil.ui).savedValues[1]);
    }

    /**
     * A touch down with no up, held for 4900 ms, is not yet long enough, but 5100 ms in total
     * opens section 2. Each press restarts the 40 s timeout: 39 s, a right press, 39 s more still
     * leaves section 2, and another 1.1 s passes 40 s and returns to section 0.
     */
    @Test public void fiveSecondPressOpensTheDeviceMenuWhichTimesOutAfterFortySeconds() {
        long now = SystemClock.uptimeMillis();
        menu.menuButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(4900);
        assertEquals(0, menu.section);
        idle(200);
        assertEquals(2, menu.section);
        assertEquals("A Nivellement au démarrage\nSur un plan", menu.panel.status);
        idle(39000);
        menu.rightButton.performClick();
        idle(39000);
        assertEquals(2, menu.section);
        idle(1100);
        assertEquals(0, menu.section);
    }

    /**
     * "Annuler" leaves section 2 for section 0, and "Balayage" opens section 3. Pressing + and
     * then MENU turns the scan on.
     */
    @Test public void deviceScanAndCancelButtons() {
        click(accueil.rootLayout, "Appareil");
        assertEquals(2, menu.section);
        click(accueil.rootLayout, "Annuler");
        assertEquals(0, menu.section);
        click(accueil.rootLayout, "Balayage");
        assertEquals(3, menu.section);
        assertEquals("Balayage\nDésactivé", menu.panel.status);
        menu.increaseButton.performClick();
        menu.menuButton.performClick();
        assertEquals("Balayage actif", menu.titleView.getText().toString());
    }

    /**
     * Five right presses in the device menu reach its sixth position, and + then MENU asks a
     * question. Answering no keeps savedValues[3] at 2 and goes back to section 0. Answering yes
     * resets every saved value to DEFAULT_VALUES and stores them. idle(0) runs the work the dialog
     * posts.
     */
    @Test public void settingWAsksBeforeResettingToTheDefaults() {
        menu.savedValues[3] = 2;
        click(accueil.rootLayout, "Appareil");
        for (int i = 0; i < 5; i++) menu.rightButton.performClick();
        menu.increaseButton.performClick();
        menu.menuButton.performClick();
        AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(0, menu.section);
        assertEquals(2, menu.savedValues[3]);
        click(accueil.rootLayout, "Appareil");
        for (int i = 0; i < 5; i++) menu.rightButton.performClick();
        menu.increaseButton.performClick();
        menu.menuButton.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertArrayEquals(LaserMenu.DEFAULT_VALUES, menu.savedValues);
        assertArrayEquals(LaserMenu.DEFAULT_VALUES, new LaserMenu(accueil, accueil.ui).savedValues);
    }

    @Test public void settingRules() {
        // Clamping: the cursor and the values stay in range, and stored values are clamped on reading.
        menu.menuButton.performClick();
        // A left press at position 0 stays at 0, and five right presses stop at 3, so section 1
        // has four positions and the right button is disabled at the last one.
        menu.leftButton.performClick();
        assertEquals(0, menu.position);
        for (int i = 0; i < 5; i++) menu.rightButton.performClick();
        assertEquals(3, menu.position);
        assertFalse(menu.rightButton.isEnabled());
        for (int i = 0; i < 3; i++) menu.increaseButton.performClick();
        assertEquals(8, menu.values[3]);
        assertFalse(menu.increaseButton.isEnabled());
        menu.increaseButton.performClick();
        assertEquals(8, menu.values[3]);
        // Out-of-range stored values, 12 and -4, are clamped when read, to 8 and 0.
        accueil.getSharedPreferences("simulation_laser", 0).edit().putInt("p3", 12).putInt("p0", -4).commit();
        LaserMenu read = new LaserMenu(accueil, accueil.ui);
        assertEquals(8, read.savedValues[3]);
        assertEquals(0, read.savedValues[0]);
        menu.powerButton.performClick();

        // Setting 6 is locked while levelling is off in either menu, and setting 4 at 2 turns it off.
        menu.savedValues[1] = 2;
        click(accueil.rootLayout, "Appareil");
        menu.rightButton.performClick();
        menu.rightButton.performClick();
        assertEquals("Indisponible", menu.subtitleView.getText().toString());
        assertFalse(menu.increaseButton.isEnabled());
        assertFalse(menu.decreaseButton.isEnabled());
        menu.powerButton.performClick();
        // With setting 1 at 0, two + presses at the device menu's first position set setting 4 to
        // 2, which keeps values[6] at 0.
        menu.savedValues[1] = 0;
        click(accueil.rootLayout, "Appareil");
        menu.increaseButton.performClick();
        menu.increaseButton.performClick();
        assertEquals(0, menu.values[6]);
        menu.rightButton.performClick();
        menu.rightButton.performClick();
        assertEquals("Indisponible", menu.subtitleView.getText().toString());
        menu.powerButton.performClick();

        // Any change of setting 3 turns the scan off.
        menu.savedValues[10] = 1;
        menu.menuButton.performClick();
        for (int i = 0; i < 3; i++) menu.rightButton.performClick();
        menu.decreaseButton.performClick();
        assertEquals(0, menu.values[10]);
        menu.menuButton.performClick();
        // After the commit, the title and subtitle show the rotor speed setting and its value in
        // tr/min.
        assertEquals("Vitesse du rotor", menu.titleView.getText().toString());
        assertEquals("500 tr/min", menu.subtitleView.getText().toString());
    }
}
