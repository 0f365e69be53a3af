/*
 * Draws a fixed vector emblem scaled to fit the view: first a dot grid and two rings in a 238 by
 * 140 design space centred on the view, then a detailed figure in its own coordinate space at
 * 0.205 scale. Every draw goes through the one shared Paint. setPaint and drawShape reconfigure
 * that Paint before each shape, so each step depends on the style, width, color and shader left by
 * the step before it. Shapes are painted in order, and later ones cover earlier ones.
 */
package app.laser;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

public final class LogoView extends View {
    public final UiFactory ui;
    /**
     * Shared by every draw call. The round caps and joins set in the constructor are never changed
     * afterwards, so all strokes keep them.
     */
    public final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LogoView(UiFactory ui) {
        super(ui.activity);
        this.ui = ui;
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
    }

    // Polygone fermé à partir de paires x, y.
    public static Path polygon(float... xy) {
        // Needs at least one x, y pair and an even count: an empty array fails on xy[0] and an odd
        // count fails on xy[i + 1]. For polygon(0, 0, 10, 0, 10, 10) the path is moveTo(0, 0),
        // then two lineTo calls, then close back to the start.
        Path path = new Path();
        path.moveTo(xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) path.lineTo(xy[i], xy[i + 1]);
        path.close();
        return path;
    }

    // Remplit le tracé, puis dessine son contour si width > 0.
    public final void drawShape(Canvas c, Path path, int fill, int stroke, float width) {
        // Fills first so the outline sits on top. Callers that want a fill only pass width 0, and
        // the stroke color is then ignored.
        setPaint(fill, 0);
        c.drawPath(path, p);
        if (width > 0) {
            setPaint(stroke, width);
            c.drawPath(path, p);
        }
    }

    // Largeur 0: remplissage; sinon: contour.
    public final void setPaint(int color, float width) {
        // Leaves the shader untouched, so a shader set on p stays in effect until it is cleared.
        p.setStyle(width == 0 ? Paint.Style.FILL : Paint.Style.STROKE);
        p.setStrokeWidth(width);
        p.setColor(color);
    }

    @Override
    public final void onDraw(Canvas c) {
        final float designW = 238f, designH = 140f;
        // Fits the design box into the view but never beyond ui.dp(2) per unit. For example, a 476
        // by 280 pixel view gives 2 from both ratios; at density 1.5, dp(2) is 3, so the scale is
        // 2.
        float scale = Math.min(getWidth() / designW, Math.min(getHeight() / designH, ui.dp(2)));
        // Moving the origin to the view centre makes design x run from -119 to 119 and design y
        // from -70 to 70.
        c.translate(getWidth() / 2f, getHeight() / 2f);
        c.scale(scale, scale);

        // Grille de points et cercles de fond.
        setPaint(0x36ffffff, 1);
        // 23 columns by 11 rows gives 253 dots spaced 10 units apart.
        for (int x = -110; x <= 110; x += 10)
            for (int y = -50; y <= 50; y += 10) c.drawCircle(x, y, .55f, p);
        c.drawCircle(0, 0, 57, p);
        c.drawCircle(0, 0, 47, p);

        // Saved so the outer restore at the end undoes the figure's own scale and offset.
        c.save();
        c.scale(.205f, .205f);
        // Applied after the scale, so the offset is in figure units. Figure point (504, 605) lands
        // on the view centre, and the 368 unit wide shadow oval becomes about 75 design units.
        c.translate(-504, -605);

        setPaint(0x55061230, 0);
        c.drawOval(326, 864, 694, 912, p);
        setPaint(0xffb6cadd, 12);
        c.drawLine(398, 832, 398, 853, p);
        c.drawLine(553, 883, 553, 902, p);
        setPaint(0xff374356, 23);
        c.drawLine(603, 812, 651, 819, p);
        setPaint(0xffb6cadd, 9);
        c.drawLine(652, 811, 650, 828, p);

        drawShape(c, polygon(379, 341, 623, 348, 623, 435, 379, 429), 0x4457ddff, 0xffb6cadd, 5);
        setPaint(0xffb6cadd, 7);
        c.drawLine(533, 336, 533, 423, p);
        setPaint(0xff121925, 0);
        c.drawRoundRect(468, 352, 526, 432, 12, 12, p);
        setPaint(0xff374356, 0);
        c.drawCircle(494, 394, 19, p);
        setPaint(0xff6cedff, 5);
        // Drawn after the dark disc and before the two smaller circles, so the horizontal line
        // crosses the disc but passes under the circles at its centre.
        c.drawLine(-30, 394, 1040, 394, p);
        setPaint(0xff6cedff, 0);
        c.drawCircle(494, 394, 11, p);
        setPaint(0xffffffff, 0);
        c.drawCircle(494, 394, 5, p);
        drawShape(c, polygon(369, 318, 536, 303, 634, 327, 633, 354, 534, 340, 370, 348), 0xff121925, 0xffb6cadd, 5);
        drawShape(c, polygon(370, 318, 535, 303, 633, 327, 535, 321), 0xff374356, 0, 0);
        var housing = new Path();
        housing.moveTo(372, 420);
        housing.quadTo(505, 409, 630, 426);
        housing.lineTo(617, 851);
        housing.quadTo(615, 883, 560, 896);
        housing.lineTo(392, 840);
        housing.quadTo(376, 835, 376, 815);
        housing.close();
        drawShape(c, housing, 0xff121925, 0xffb6cadd, 6);
        drawShape(c, polygon(375, 424, 529, 417, 569, 456, 375, 454), 0xff374356, 0, 0);
        setPaint(0xffb6cadd, 6);
        c.drawCircle(610, 431, 14, p);

        var band = new Path();
        band.moveTo(373, 472);
        band.quadTo(490, 484, 628, 474);
        band.lineTo(621, 715);
        band.quadTo(526, 760, 376, 718);
        band.close();
        setPaint(0xffff3737, 0);
        // The gradient runs horizontally from x 374 to 628 and is clamped outside that range.
        // While it is set, the shader, not the color set just before, supplies the fill colors.
        p.setShader(new LinearGradient(374, 0, 628, 0, new int[]{0xffa81026, 0xffff5141, 0xffe62026, 0xff8a101e}, null, Shader.TileMode.CLAMP));
        c.drawPath(band, p);
        // Must be cleared here: setPaint never resets the shader, so every later shape would
        // otherwise be painted with this gradient.
        p.setShader(null);
        setPaint(0xffff8777, 3);
        c.drawPath(band, p);

        drawShape(c, polygon(424, 494, 476, 584, 389, 575), 0xffffcf36, 0xff121925, 7);
        setPaint(0xff121925, 0);
        c.drawCircle(429, 552, 9, p);
        setPaint(0xff121925, 4);
        // Eight short ticks every 45 degrees around (429, 552), each one the same vertical segment
        // rotated about that centre.
        for (int angle = 0; angle < 360; angle += 45) {
            c.save();
            c.rotate(angle, 429, 552);
            c.drawLine(429, 540, 429, 534, p);
            c.restore();
        }
        setPaint(0xffffcf36, 0);
        c.drawRoundRect(394, 596, 476, 639, 4, 4, p);
        setPaint(0xff121925, 5);
        c.drawLine(406, 609, 465, 609, p);
        c.drawLine(406, 624, 450, 624, p);
        var base = new Path();
        base.moveTo(441, 458);
        base.quadTo(368, 449, 368, 511);
        base.lineTo(372, 666);
        base.quadTo(371, 717, 411, 712);
        setPaint(0xffb6cadd, 43);
        c.drawPath(base, p);
        setPaint(0xff121925, 34);
        c.drawPath(base, p);
        setPaint(0xff374356, 8);
        c.drawCircle(446, 457, 9, p);

        setPaint(0xff374356, 22);
        c.drawLine(596, 559, 638, 561, p);
        c.drawLine(584, 749, 629, 759, p);
        setPaint(0xffb6cadd, 23);
        c.drawLine(637, 525, 629, 769, p);
        setPaint(0xff121925, 15);
        c.drawLine(637, 525, 629, 769, p);

        // Nested save: until the inner restore at the end, drawing is offset to (390, 739) and
        // skewed so y grows by 0.29 per unit of x, which slants the panel and its keys.
        c.save();
        c.translate(390, 739);
        c.skew(0, .29f);
        setPaint(0xff374356, 0);
        c.drawRoundRect(-6, -5, 175, 45, 11, 11, p);
        setPaint(0xffa5bb76, 0);
        c.drawRoundRect(15, 4, 149, 35, 6, 6, p);
        setPaint(0xff43542d, 5);
        c.drawLine(26, 16, 75, 16, p);
        c.drawLine(26, 25, 60, 25, p);

        // Six touches: trait, quatre flèches orientées, cercle.
        for (int key = 0; key < 6; key++) {
            // Keys are 23 wide on a 27 unit step, leaving a 4 unit gap, so key 5 starts at x 135.
            int x = key * 27;
            setPaint(0xffff6259, 3);
            c.drawRoundRect(x, 57, x + 23, 87, 3, 3, p);
            if (key == 0) c.drawLine(4, 72, 19, 72, p);
            else if (key == 5) c.drawCircle(x + 12, 72, 7, p);
            else {
                c.save();
                // The arrow polygon points towards +x. Key 1 turns it to point left, 2 down, 3
                // up, and 4 keeps it pointing right, each rotated about the key centre (x + 12,
                // 72).
                int rotation = key == 1 ? 180 : key == 2 ? 90 : key == 3 ? -90 : 0;
                c.rotate(rotation, x + 12, 72);
                drawShape(c, polygon(x + 5, 69, x + 11, 69, x + 11, 64, x + 20, 72, x + 11, 80,
                        x + 11, 75, x + 5, 75), 0xffff6259, 0, 0);
                c.restore();
            }
        }
        // The inner restore undoes the skew, and the outer one undoes the figure transform from
        // the first save.
        c.restore();
        c.restore();
    }
}
