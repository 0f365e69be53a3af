/*
 * Pads the view it is set on by the system bar insets, plus a fixed extra padding in pixels, so
 * the screens stay clear of the status and navigation bars.
 */
package app.laser;

import android.view.View;
import android.view.WindowInsets;

/** Marges des barres système appliquées à la vue racine. */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final int extra;

    public InsetsListener(int extra) { this.extra = extra; }

    @SuppressWarnings("deprecation") @Override public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        view.setPadding(insets.getSystemWindowInsetLeft() + extra, insets.getSystemWindowInsetTop() + extra,
                insets.getSystemWindowInsetRight() + extra, insets.getSystemWindowInsetBottom() + extra);
        return insets;
    }
}
