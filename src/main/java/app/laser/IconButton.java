/*
 * Draws a square control button entirely in onDraw on a 74 by 74 design grid scaled to the view.
 * It paints a rounded panel, then an outline whose color and width follow the pressed, enabled and
 * focused states, then a symbol chosen by kind: Menu/OK text, an arrow, or a power sign.
 */
package app.laser;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.widget.Button;

public final class IconButton extends Button {
    public final int kind;
    public final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IconButton(Activity activity, int kind) {
        super(activity);
        this.kind = kind;
        // Background, minimum sizes and padding are cleared so the drawing alone defines the look
        // and the view can be given any size.
        setBackground(null);
        setStateListAnimator(null);
        setPadding(0, 0, 0, 0);
        setMinWidth(0);
        setMinimumWidth(0);
        setMinimumHeight(0);
    }

    // kind 0: Menu/OK, 1 à 4: flèches, 5: marche/arrêt.
    @Override
    public final void onDraw(Canvas c) {
        c.save();
        // Width and height scale independently, so a non-square button stretches the drawing.
        c.scale(getWidth() / 74f, getHeight() / 74f);
        // Pressed takes precedence over enabled when choosing the outline color.
        int outline = isPressed() ? 0xffffffff : isEnabled() ? 0xfffc5754 : 0xffc25a5c;
        p.setStyle(Paint.Style.FILL);
        p.setColor(isPressed() ? 0xffb22d32 : 0xff26282e);
        c.drawRoundRect(4, 4, 70, 70, 8, 8, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(isFocused() ? 4 : 3);
        p.setColor(outline);
        c.drawRoundRect(5, 5, 69, 69, 8, 8, p);
        if (kind == 0) {
            p.setStrokeWidth(2);
            c.drawLine(6, 37, 68, 37, p);
            p.setStyle(Paint.Style.FILL);
            p.setTextAlign(Paint.Align.CENTER);
            p.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            p.setTextSize(18);
            c.drawText("Menu", 37, 29, p);
            p.setTextSize(21);
            c.drawText("OK", 37, 60, p);
        } else if (kind == 5) {
            p.setStrokeWidth(5);
            c.drawCircle(37, 37, 20, p);
            // The round cap stays on the shared paint for every later draw.
            p.setStrokeCap(Paint.Cap.ROUND);
            c.drawLine(37, 28, 37, 46, p);
        } else {
            p.setStyle(Paint.Style.FILL);
            // Angles are indexed by kind, so kind 1 points left, 2 down, 3 up and 4 right. A kind
            // above 5 or below 0 throws ArrayIndexOutOfBoundsException here.
            c.rotate(new int[]{0, 180, 90, -90, 0}[kind], 37, 37);
            var arrow = new Path();
            arrow.moveTo(14, 28);
            arrow.lineTo(36, 28);
            arrow.lineTo(36, 14);
            arrow.lineTo(60, 37);
            arrow.lineTo(36, 60);
            arrow.lineTo(36, 46);
            arrow.lineTo(14, 46);
            arrow.close();
            c.drawPath(arrow, p);
        }
        c.restore();
    }
}
