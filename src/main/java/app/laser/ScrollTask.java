/*
 * Restores a scroll position after the guide text was re-laid out at a new size, turning the saved
 * fraction back into pixels against the new scrollable range.
 */
package app.laser;

import android.widget.ScrollView;

/** Rétablit la position proportionnelle dans le corps mis en page. */
public final class ScrollTask implements Runnable
{
    public final GuideScreen screen;
    public final float fraction;

    public ScrollTask(GuideScreen guideScreen, float fraction)
    {
        this.screen = guideScreen;
        this.fraction = fraction;
    }

    @Override
    public final void run()
    {
        GuideScreen s = this.screen;
        ScrollView scroll = s.contentScroll;
        float maximum = Math.max(0, s.contentLayout.getHeight() - s.contentScroll.getHeight());
        // With fraction 0.5 and new content 1200 in a 400 viewport the target is 400; a page that
        // now fits has range 0 and goes to the top.
        scroll.scrollTo(0, (int) (this.fraction * maximum));
    }
}
