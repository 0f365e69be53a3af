/*
 * Builds the app's views in code from one Activity: plain and title text, styled buttons, rows
 * with white section boxes and dividers, and a clickable logo image. Sizes come from the screen
 * density through dp and from one padding unit chosen by screen width, so every view a factory
 * makes shares the same measurements and colors.
 */
package app.laser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import eu.cynero.laser.R;

public final class UiFactory {
    public final Activity activity;
    /**
     * True when the current configuration is at least 590dp wide, and then it selects the larger
     * 22dp padding unit.
     */
    public final boolean wide;
    public final int unit;

    public UiFactory(Activity activity) {
        this.activity = activity;
        wide = activity.getResources().getConfiguration().screenWidthDp >= 590;
        unit = dp(wide ? 22 : 16);
    }

    /**
     * Rounds to whole pixels: at density 2.625, dp(16) is 42 and dp(22) is 57.75, which rounds to
     * 58.
     */
    public final int dp(int dp) { return Math.round(dp * activity.getResources().getDisplayMetrics().density); }

    public final LinearLayout row(boolean vertical) {
        var layout = new LinearLayout(activity);
        layout.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // Baseline alignment is turned off so children are centred vertically rather than lined up
        // on their text baselines.
        layout.setBaselineAligned(false);
        return layout;
    }

    // Ajoute une rangée blanche suivie d'un séparateur d'un pixel.
    public final LinearLayout section(LinearLayout parent) {
        var box = row(false);
        box.setBackgroundColor(0xffffffff);
        box.setPadding(unit, dp(6), unit, dp(6));
        // -1 and -2 mean match parent width and wrap content height. The divider below is match
        // parent by one pixel, not one dp.
        parent.addView(box, -1, -2);

        var divider = new View(activity);
        divider.setBackgroundColor(0xffcfdaeb);
        parent.addView(divider, -1, 1);
        return box;
    }

    public final TextView text(String value, int sp) {
        var v = new TextView(activity);
        v.setText(value);
        v.setTextColor(0xff11264e);
        v.setTextSize(sp);
        v.setIncludeFontPadding(false);
        v.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        return v;
    }

    public final TextView title(String value, int sp) {
        var v = text(value, sp);
        v.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        v.setMaxLines(1);
        v.setEllipsize(TextUtils.TruncateAt.END);
        return v;
    }

    public final Button button(String value, Runnable action, boolean primary) {
        var b = new Button(activity);
        b.setAllCaps(false);
        b.setText(value);
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        b.setLetterSpacing(0);
        b.setTextSize(15);
        // Removing the state list animator drops the press elevation animation a themed Button
        // would otherwise run.
        b.setStateListAnimator(null);
        b.setBackgroundTintList(null);
        // The first state set matches disabled buttons and the empty set matches all others. Order
        // matters, because an empty set placed first would catch every state.
        b.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}}, new int[]{primary ? 0xff9faed0 : 0xff8795ad, primary ? 0xffffffff : 0xff243e80}));
        b.setMinimumWidth(dp(48));
        // Sets both the View minimum and the TextView minimum, here for width and below for
        // height, so the 48dp floor holds under both.
        b.setMinWidth(dp(48));
        b.setMinimumHeight(dp(48));
        b.setMinHeight(dp(48));
        b.setGravity(Gravity.CENTER);
        int fill = primary ? 0xff243e80 : 0xffffffff;
        int stroke = primary ? 0 : 0xffcfdaeb;
        var normal = new GradientDrawable();
        normal.setColor(fill);
        normal.setCornerRadius(dp(12));
        if (stroke != 0) normal.setStroke(dp(1), stroke);
        // Secondary buttons have a white fill and get a faint dark ripple, while primary buttons
        // get a light ripple over their dark fill.
        int ripple = fill == 0xffffffff ? 0x24243e80 : 0x42ffffff;
        // With a null mask, the ripple is masked by the rounded background layer.
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(ripple), normal, null));
        b.setFocusable(true);
        b.setOnClickListener(view -> action.run());
        b.setPadding(dp(13), dp(7), dp(13), dp(7));
        return b;
    }

    public final ImageView logo() {
        var icon = new ImageView(activity);
        icon.setImageResource(R.drawable.adm);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setContentDescription("Ouvrir le site Vendor dans le navigateur");
        icon.setFocusable(true);
        icon.setBackgroundResource(android.R.drawable.list_selector_background);
        // Tapping hands a fixed web address to whichever app handles view intents; with none, a
        // toast says so.
        icon.setOnClickListener(v -> {
            try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example"))); }
            catch (ActivityNotFoundException ignored) { Toast.makeText(activity, "Impossible d’ouvrir le navigateur.", Toast.LENGTH_LONG).show(); }
        });
        return icon;
    }
}
