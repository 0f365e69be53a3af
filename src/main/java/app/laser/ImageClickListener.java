/*
 * Opens a tapped guide figure in a full-screen dialog. The dialog holds the same bitmap, filling a
 * frame, with a 48 dp close button laid over it. A tap on the image goes to ViewClickListener with
 * the dialog and mode 1, and the button uses DialogTask mode 1, which dismisses the dialog.
 */
package app.laser;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import eu.cynero.laser.Accueil;

/** Agrandissement de l’illustration dans une boîte de dialogue plein écran. */
public final class ImageClickListener implements View.OnClickListener
{
    public final GuideScreen screen;
    public final Bitmap bitmap;

    public ImageClickListener(GuideScreen guide, Bitmap bitmap)
    {
        this.screen = guide;
        this.bitmap = bitmap;
    }

    @Override
    public final void onClick(View view)
    {
        GuideScreen g = this.screen;
        Accueil activite = g.activity;
        Dialog apercu = new Dialog(activite, android.R.style.Theme_Material_NoActionBar_Fullscreen);
        FrameLayout racine = new FrameLayout(activite);
        ImageView image = new ImageView(activite);
        // The bitmap decoded for the page is reused, so the preview shows exactly what the page
        // showed without reading the file again.
        image.setImageBitmap(this.bitmap);
        image.setOnClickListener(new ViewClickListener(apercu, 1));
        racine.addView(image, -1, -1);
        UiFactory helper = g.helper;
        View fermer = helper.button("×", new DialogTask(apercu, 1), false);
        fermer.setContentDescription("Fermer");
        // Added after the image in the FrameLayout, so the close button draws on top of it.
        racine.addView(fermer, new FrameLayout.LayoutParams(
                helper.dp(48), helper.dp(48), Gravity.TOP | Gravity.END));
        apercu.setContentView(racine);
        apercu.show();
    }
}
