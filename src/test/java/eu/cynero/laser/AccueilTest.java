package eu.cynero.laser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccueilTest {
    @Test public void withoutProofTheStartOpensActivation() {
        Accueil accueil = Robolectric.buildActivity(Accueil.class).setup().get();
        assertEquals(Activation.class.getName(), shadowOf(accueil).getNextStartedActivity().getComponent().getClassName());
        assertTrue(accueil.isFinishing());
    }
}
