/*
 * Draws a simulated device face, with a body, a lens, a two-line status display and a lower panel,
 * in a fixed 500 by 284 design space, and places six buttons over that panel. The constructor puts
 * this view and a scrolling column side by side on screens at least 670 dp wide, or stacks them
 * otherwise. onMeasure derives scale from the space it is given, and onLayout and onDraw both rely
 * on that value. setStatus changes the text and the highlighted column and triggers a redraw.
 */
package app.laser;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public final class LaserPanelView extends FrameLayout {

    public final Button[] buttons = new Button[6];
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Design units to pixels, set in onMeasure; it stays zero until the first measure pass.
     */
    public float scale;

    public final LinearLayout contentLayout;

    public String status = "En attente";
    /**
     * Column of the first status line to highlight; -1 matches no column, so nothing is
     * highlighted.
     */
    public int selectedIndex = -1;

    public LaserPanelView(Activity activity, UiFactory ui, LinearLayout content) {
        super(activity);
        // A ViewGroup skips onDraw by default; without this call the device face would never be
        // drawn.
        setWillNotDraw(false);
        setClipChildren(false);

        boolean wide = activity.getResources().getConfiguration().screenWidthDp >= 670;
        LinearLayout centered = new LinearLayout(activity);
        centered.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        centered.setGravity(Gravity.CENTER_HORIZONTAL);
        centered.setPadding(ui.dp(10), ui.dp(5), ui.dp(10), ui.dp(5));
        // -1 is MATCH_PARENT; a height of 0 with weight 1 makes the wrapper take the space left in
        // content.
        content.addView(centered, new LinearLayout.LayoutParams(-1, 0, 1));

        // When narrow, the height is WRAP_CONTENT, so onMeasure receives a non-exact spec and
        // picks its own height from the width.
        LinearLayout.LayoutParams levelParams = wide
                ? new LinearLayout.LayoutParams(0, -1, 1)
                : new LinearLayout.LayoutParams(-1, -2);
        centered.addView(this, levelParams);

        ScrollView editorScroll = new ScrollView(activity);
        editorScroll.setVerticalScrollBarEnabled(true);
        contentLayout = new LinearLayout(activity);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(ui.dp(9), ui.dp(3), ui.dp(9), ui.dp(5));
        editorScroll.addView(contentLayout, -1, -2);
        // When wide, the column has a fixed width of 258 dp; when narrow, it takes the height left
        // below this view.
        centered.addView(editorScroll, wide
                ? new LinearLayout.LayoutParams(ui.dp(258), -1)
                : new LinearLayout.LayoutParams(-1, 0, 1));

        String[] labels = {"Menu / OK", "Gauche", "Bas", "Haut", "Droite", "Marche / arrêt"};
        for (int i = 0; i < 6; i++) {
            IconButton button = new IconButton(activity, i);
            button.setContentDescription(labels[i]);
            buttons[i] = button;
            addView(button);
        }
    }

    public void setStatus(String newStatus, int index) {
        // An unchanged status and index skip the content description update and the redraw.
        if (newStatus.equals(status) && index == selectedIndex) return;
        status = newStatus;
        selectedIndex = index;
        setContentDescription(newStatus);
        invalidate();
    }

    public void setGradientFill(float startX, float startY, float endX, float endY, int... colors) {
        // A paint's alpha also applies to its shader, so the colour is reset to opaque white and
        // the style to FILL before the gradient is set. The null positions space the colours
        // evenly.
        setSolidColor(Color.WHITE);
        paint.setShader(new LinearGradient(startX, startY, endX, endY, colors, null, Shader.TileMode.CLAMP));
    }

    public void setSolidColor(int color) {
        // The shader must be cleared, or the last gradient would be drawn instead of the colour.
        paint.setShader(null);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        // These three steps map design point (250, 142), the centre of the 500 by 284 space, to
        // the centre of the view.
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        canvas.scale(scale, scale);
        canvas.translate(-250, -142);

        setGradientFill(70 - 22, 0, 430 + 22, 0, 0xff882229, 0xffe9282b, 0xffff433f,
                0xffcf1c23, 0xff82121b);
        canvas.drawRoundRect(45, 3, 455, 148, 34, 34, paint);

        Path bodyPath = new Path();
        bodyPath.moveTo(6, 250);
        bodyPath.lineTo(22, 120);
        bodyPath.cubicTo(33, 22, 145, 12, 250, 12);
        bodyPath.cubicTo(355, 12, 467, 22, 478, 120);
        bodyPath.lineTo(494, 250);
        bodyPath.quadTo(497, 273, 475, 274);
        bodyPath.lineTo(25, 274);
        bodyPath.quadTo(3, 273, 6, 250);
        bodyPath.close();
        setGradientFill(0, 0, 500, 0, 0xff191b20, 0xff40424a, 0xff23242a,
                0xff18191d, 0xff353740, 0xff131419);
        canvas.drawPath(bodyPath, paint);

        canvas.save();
        // The clip keeps the oval and the lower band inside the body outline, and restore lifts it
        // before the later shapes.
        canvas.clipPath(bodyPath);
        setGradientFill(0, 27, 0, 147, 0xff34353a, 0xff191a1f);
        canvas.drawOval(42, 15, 458, 263, paint);
        setGradientFill(0, 148, 0, 274, 0xff484b53, 0xff2a2c31, 0xff17191d);
        canvas.drawRect(0, 146, 500, 274, paint);
        setSolidColor(0xff62646a);
        canvas.drawRect(0, 146, 500, 147, paint);
        canvas.restore();

        setSolidColor(0xff111216);
        canvas.drawCircle(250, 35, 18, paint);
        paint.setShader(new RadialGradient(165 + 80, 27 + 1, 21,
                new int[]{0xffa4afbe, 0xff373b42, 0xff101116, 0xff25252d}, null, Shader.TileMode.CLAMP));
        canvas.drawCircle(250, 35, 16, paint);
        setSolidColor(0xffe1e6e9);
        canvas.drawCircle(246 - 2, 29 - 2, 2, paint);

        setGradientFill(0, 54, 0, 137, 0xff121318, 0xff62636a);
        canvas.drawRoundRect(86, 54, 414, 137, 12, 12, paint);

        setSolidColor(0xff0c0e0e);
        canvas.drawRoundRect(88, 55, 412, 135, 11, 11, paint);

        setGradientFill(0, 60, 0, 129, 0xff697e41, 0xffb3ce77, 0xffa9c56b, 0xff8fa956);
        canvas.drawRoundRect(95, 61, 405, 129, 6, 6, paint);

        // fine grid over the display
        setSolidColor(0x13223517);
        for (int x = 99; x < 403; x += 3)
            canvas.drawRect(x, 63, x + .36f, 127, paint);
        for (int y = 64; y < 128; y += 3)
            canvas.drawRect(97, y, 403, y + .36f, paint);

        paint.setTypeface(Typeface.create("monospace", Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER);
        // A limit of -1 keeps trailing empty lines, and only the first two lines are drawn.
        String[] lines = status.split("\n", -1);
        int rows = Math.min(2, lines.length);
        for (int row = 0; row < rows; row++) {
            String text = lines[row];
            // Lines of up to 16 characters get size 26, because 465/16 is about 29; a line of 20
            // gets 23.25.
            paint.setTextSize(Math.min(26, 465f / Math.max(16, text.length())));

            // Cells are 284/16 = 17.75 units wide for short lines, so short text stays
            // left-aligned from x=108; longer lines shrink their cells to fill exactly 284 units.
            float pitch = 284f / Math.max(16, text.length());
            for (int col = 0; col < text.length(); col++) {
                float x = 108 + (col + .5f) * pitch;
                boolean selected = col == selectedIndex && row == 0;
                // The colour is reset for each character, because a highlighted character switches
                // it to the light colour.
                setSolidColor(0xff1a2c16);
                if (selected) {
                    canvas.drawRoundRect(x - 9, 68, x + 9, 94, 2, 2, paint);
                    setSolidColor(0xffc4df8a);
                }
                // A check mark is drawn as two round-capped lines, since drawLine uses the stroke
                // width whatever the style; cy is 81 on row 0 and 109 on row 1.
                if (text.charAt(col) == '\u2713') {
                    float cy = row * 28 + 81;
                    paint.setStrokeWidth(3.1f);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    canvas.drawLine(x - 6, cy, x - 2, cy + 5, paint);
                    canvas.drawLine(x - 2, cy + 5, x + 6, cy - 7, paint);
                } else
                    canvas.drawText(text.substring(col, col + 1), x, row * 28 + 89, paint);
            }
        }

        setSolidColor(0xff121419);
        canvas.drawRoundRect(17, 154, 483, 260, 15, 15, paint);
        setGradientFill(0, 155, 0, 259, 0xff383a41, 0xff24262c);
        canvas.drawRoundRect(19, 156, 481, 258, 14, 14, paint);
        setSolidColor(0xffdc4246);
        canvas.drawRoundRect(33, 166, 467, 169, 1.5f, 1.5f, paint);

        canvas.restore();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < 6; i++) {
            // With i - 3 running from -3 to 2, the left edges go from centre - 222·scale to centre
            // + 148·scale, so the 74-unit buttons sit symmetric about the centre.
            int x = Math.round(getWidth() / 2f + (i - 3) * 74f * scale);
            int y = Math.round(getHeight() / 2f + 32f * scale);
            Button button = buttons[i];
            // The height uses the measured width; onMeasure measured each button as an exact
            // square.
            button.layout(x, y, x + button.getMeasuredWidth(), y + button.getMeasuredWidth());
        }
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        int availableWidth = View.MeasureSpec.getSize(widthSpec);
        int availableHeight = View.MeasureSpec.getSize(heightSpec);

        // Without an exact height, 0.568 keeps close to the 284/500 design ratio: a width of 1000
        // gives 568 when the available height is at least 1136.
        if (View.MeasureSpec.getMode(heightSpec) != View.MeasureSpec.EXACTLY)
            availableHeight = Math.min(Math.round(availableWidth * .568f), availableHeight / 2);

        setMeasuredDimension(availableWidth, availableHeight);
        // The smaller ratio wins, so the whole design space always fits: 1000 by 400 gives min(2,
        // 1.41) = 1.41.
        scale = Math.min(availableWidth / 500f, availableHeight / 284f);
        int buttonSpec = View.MeasureSpec.makeMeasureSpec(Math.round(scale * 74), View.MeasureSpec.EXACTLY);
        for (Button button : buttons)
            button.measure(buttonSpec, buttonSpec);
    }
}
