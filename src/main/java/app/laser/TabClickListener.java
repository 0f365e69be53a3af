/*
 * Click handler for one page entry in the left column; it holds the global page index, not the
 * entry's position, and passes it to selectTab.
 */
package app.laser;

import android.view.View;

/** Sélection d'une page dans la colonne gauche. */
public final class TabClickListener implements View.OnClickListener
{
    public final GuideScreen screen;
    public final int index;

    public TabClickListener(GuideScreen guide, int index)
    {
        this.index = index;
        this.screen = guide;
    }

    @Override
    public final void onClick(View view)
    {
        this.screen.selectTab(this.index);
    }
}
