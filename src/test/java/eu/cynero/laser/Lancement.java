/*
 * The app's start under Robolectric, its host here (no emulator, no device): launches the launcher
 * activity that the manifest declares, follows the screen that it opens in its place, prints that
 * screen's texts and saves a picture of it as target/ecran.png. Run by the README's start command.
 */
package eu.cynero.laser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Lancement {
    @Test public void lancer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher intent is read from the package manager, so the test needs no activity
        // class of its own.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity shown = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // If the launcher activity finished itself and started another one, that next activity is
        // built from its intent and treated as the shown screen. Otherwise the launcher activity
        // is kept.
        Intent next = shadowOf(shown).getNextStartedActivity();
        if (shown.isFinishing() && next != null)
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println("Écran : " + shown.getClass().getSimpleName());
        View root = shown.getWindow().getDecorView();
        print(root);
        // The decor view is measured and laid out at the full display size before drawing, so it
        // has a size to draw into.
        int width = shown.getResources().getDisplayMetrics().widthPixels, height = shown.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Real pixels come from the native graphics mode that is set on the class.
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, and the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/ecran.png")) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Image : target/ecran.png");
    }

    /**
     * Walks the view tree depth first and skips hidden views along with everything under them.
     * Edit fields print as [hint] text, and other text views print only when they have text.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) System.out.println("[" + ((EditText) view).getHint() + "] " + ((EditText) view).getText());
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
