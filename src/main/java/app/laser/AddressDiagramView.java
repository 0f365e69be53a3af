/*
 * Shows a cropped, width-scaled region of a bundled laser photo with a drawn target outline and
 * arrow, and builds the help dialog that stacks two such views between instruction texts. The
 * constructor picks the image and region from the highlight flag. onMeasure keeps the region's
 * aspect ratio, and onDraw maps the region to view pixels before stroking the marks in image
 * coordinates.
 */
package app.laser;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import eu.cynero.laser.R;

/** Extrait de la photo du laser, mis à l'échelle, avec un repère pour localiser l'adresse Bluetooth. */
public final class AddressDiagramView extends View {
public final Bitmap image;
public final boolean focused;
/**
 * Crop rectangle in image pixels; every drawing coordinate below uses the same space.
 */
public final Rect region;
public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

public AddressDiagramView(final Activity context, final boolean highlight) {
super(context);
focused = highlight;
image = BitmapFactory.decodeResource(getResources(),
highlight ? R.drawable.plaque_adm : R.drawable.vue_adm);
// Each image has its own crop; the close-up region is much smaller than the overview one.
region = focused ? new Rect(405, 806, 622, 918) : new Rect(145, 355, 810, 940);
setContentDescription(focused
? "Ligne BT-ADR encadrée en rouge"
: "Flèche vers la plaque à droite de l’antenne");
}

/**
 * The content sits in a ScrollView because two photos and their texts can be taller than the
 * screen.
 */
public static void showAddressHelp(final Activity context, final UiFactory ui) {
final ScrollView scrollView = new ScrollView(context);
final LinearLayout content = new LinearLayout(context);
content.setOrientation(LinearLayout.VERTICAL);
content.setPadding(ui.dp(18), ui.dp(8), ui.dp(18), ui.dp(10));
// Views added to content appear in reading order: step 1, overview, step 2, close-up, then the
// entry rules.
scrollView.addView(content);
content.addView(ui.text(
"1. Repérez la plaque argentée sur le socle noir, à côté de l’antenne.", 16));
content.addView(new AddressDiagramView(context, false));
content.addView(ui.text(
"2. Lisez la ligne BT-ADR sous le numéro de série (S. No.).", 16));
content.addView(new AddressDiagramView(context, true));
content.addView(ui.text(
"Saisissez les 12 caractères de votre laser, y compris les zéros au début. "
+ "Les deux-points sont ajoutés automatiquement.", 15));

// The close button has no listener, so the dialog's default click simply dismisses it.
new AlertDialog.Builder(context)
.setTitle("Adresse Bluetooth du laser")
.setView(scrollView)
.setPositiveButton("Fermer", null)
.show();
}

@Override
public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
final int width = MeasureSpec.getSize(widthMeasureSpec);
// Height follows the crop ratio. For example, the close-up region of 217 x 112 shown 434 wide
// gives a height of 224.
final int height = width * region.height() / region.width();
setMeasuredDimension(width, height);
}

@Override
public final void onDraw(final Canvas canvas) {
// Scaling and then translating maps the image point (region.left, region.top) to the view's
// top-left corner.
final float scale = (float) getWidth() / region.width();
canvas.scale(scale, scale);
canvas.translate(-region.left, -region.top);
paint.setStyle(Paint.Style.FILL);
// Drawing the region onto a RectF of itself keeps source pixels at their own coordinates and
// leaves the scaling to the canvas.
canvas.drawBitmap(image, region, new RectF(region), paint);

final Path target = new Path();
final Path arrow = new Path();
if (focused) {
target.moveTo(433, 868);
target.lineTo(566, 858);
target.lineTo(567, 876);
target.lineTo(434, 884);
target.close();
arrow.moveTo(609, 841);
arrow.lineTo(572, 864);
arrow.lineTo(578, 852);
arrow.moveTo(572, 864);
arrow.lineTo(586, 864);
} else {
target.addRoundRect(new RectF(565, 716, 646, 830), 9, 9, Path.Direction.CW);
arrow.moveTo(778, 610);
arrow.lineTo(654, 718);
arrow.lineTo(665, 673);
arrow.moveTo(654, 718);
arrow.lineTo(698, 714);
}

paint.setStyle(Paint.Style.STROKE);
paint.setStrokeJoin(Paint.Join.ROUND);
paint.setStrokeCap(Paint.Cap.ROUND);
// Each path is drawn twice, a wide white stroke and then a narrower red one on top, giving a red
// line with a white edge.
final int[] tones = {0xFFFFFFFF, 0xFFDB1429};
for (final int tone : tones) {
paint.setColor(tone);
// Overview strokes are four times wider because that larger crop is scaled down more. For example,
// the white stroke becomes 11.2 units and the red 6.2.
paint.setStrokeWidth((tone == 0xFFFFFFFF ? 2.8f : 1.55f) * (focused ? 1 : 4));
canvas.drawPath(target, paint);
canvas.drawPath(arrow, paint);
}
}
}
