/*
 * Lets the guide screen defer one of three actions on a GuideScreen, chosen by the code given at
 * construction: switch chapter, change the text size, or select a page.
 */
package app.laser;

/**
 * Action de navigation ou de lecture : sélection d'un chapitre, d'une page
 * ou modification de la taille de texte.
 */
public final class ActionTask implements Runnable
{
    public final int action;
    public final GuideScreen guide;
    public final int value;

    /** action : 0 = chapitre, 1 = variation de taille, autre = page. */
    public ActionTask(GuideScreen guideScreen, int value, int action)
    {
        this.action = action;
        this.guide = guideScreen;
        this.value = value;
    }

    /** Dispatcher unique : on choisit l'action à exécuter selon le type demandé à la construction. */
    @Override
    public final void run()
    {
        switch (this.action)
        {
            case 0: this.guide.showChapter(this.value); return;
            case 1:
            {
                // Ajustement de la taille en conservant la position relative dans la page.
                // The new size is clamped to 14..24: at 16 with +2 it becomes 18, while at 24 with
                // +2 it stays 24 and nothing is saved or redrawn.
                int size = Math.max(14, Math.min(24, guide.fontSize + this.value));
                if (size != guide.fontSize)
                {
                    // The position is kept as a fraction of the scrollable range. With scrollY
                    // 300, content 1000 and viewport 400 the ratio is 300/600 = 0.5; max(1, …)
                    // avoids dividing by zero when the page fits.
                    float ratio = (float) guide.contentScroll.getScrollY()
                            / Math.max(1, guide.contentLayout.getHeight() - guide.contentScroll.getHeight());
                    guide.fontSize = size;
                    guide.activity.getSharedPreferences("lecture", 0).edit()
                            .putInt("taille", guide.fontSize).apply();
                    guide.renderPage();
                    // Posted rather than run now so the restore uses the heights of the
                    // re-rendered page.
                    guide.contentScroll.post(new ScrollTask(guide, ratio));
                }
                return;
            }
            // Any other code selects a page by its global index, as the "Suite" button does with
            // code 2.
            default: this.guide.selectTab(this.value); return;
        }
    }
}
