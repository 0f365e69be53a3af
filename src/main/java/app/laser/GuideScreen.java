/*
 * Loads the guide text asset once, splits it into chapters and pages, and drives a two-column
 * reader: chapter buttons and a page list on the left, the page body on the right. showChapter
 * rebuilds the page list for one chapter and calls selectTab. selectTab highlights an entry and
 * calls renderPage, which fills the body from the selected page's lines. The view fields and the
 * chapter buttons in tabButtons are not set here and must exist before those methods run. fontSize
 * and selected are the state that ActionTask and ScrollTask read and change.
 */
package app.laser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import eu.cynero.laser.Accueil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/** Navigation hiérarchique du guide fourni et préservation de la taille de texte. */
public final class GuideScreen
{
    /**
     * Chapter titles in file order; a page's chapter number indexes this list.
     */
    public final ArrayList headings;
    /**
     * Every page of every chapter in file order; tab tags, selected and the "Suite" button all use
     * indexes into this list.
     */
    public final ArrayList pages;
    /**
     * Chapter buttons indexed by chapter number, restyled by showChapter.
     */
    public final ArrayList tabButtons;
    public final Accueil activity;
    public final UiFactory helper;
    /**
     * Body text size, read from the reading preferences with 16 as default and kept within 14..24
     * by ActionTask.
     */
    public int fontSize;
    /**
     * Index into pages of the page shown in the body.
     */
    public int selected;
    public LinearLayout tabBar;
    public ScrollView tabScroll;
    public ScrollView contentScroll;
    public LinearLayout contentLayout;

    public GuideScreen(Accueil activity, UiFactory helper)
    {
        this.headings = new ArrayList();
        this.pages = new ArrayList();
        this.tabButtons = new ArrayList();
        this.activity = activity;
        this.helper = helper;
        this.fontSize = activity.getSharedPreferences("lecture", 0).getInt("taille", 16);
        try
        {
            // The asset is read as UTF-8 line by line. A line starting with # opens a chapter and
            // @ opens a page; any other non-empty line is body text of the current page, and blank
            // lines are dropped.
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(activity.getAssets().open("guide.txt"), "UTF-8"));
            try
            {
                GuidePage current = null;
                while (true)
                {
                    String line = reader.readLine();
                    if (line == null)
                    {
                        break;
                    }
                    if (!line.isEmpty())
                    {
                        if (line.startsWith("#"))
                        {
                            this.headings.add(line.substring(1));
                        }
                        else if (line.startsWith("@"))
                        {
                            current = new GuidePage();
                            current.lines = new ArrayList();
                            // A page belongs to the last heading seen, so a page placed before any
                            // heading gets chapter -1.
                            current.chapter = this.headings.size() - 1;
                            // The split limit of 2 keeps later bars in the page label:
                            // "Intro|12|b" gives title "Intro" and label "12|b", while "Intro"
                            // alone gives an empty label.
                            String[] parts = line.substring(1).split("[|]", 2);
                            current.title = parts[0];
                            current.page = parts.length > 1 ? parts[1] : "";
                            this.pages.add(current);
                        }
                        else if (current != null)
                        {
                            current.lines.add(line);
                        }
                    }
                }
            }
            catch (Throwable error)
            {
                // Closing on the failure path keeps the reader from staying open; an error during
                // that close is attached to the first one instead of replacing it.
                try
                {
                    reader.close();
                }
                catch (Throwable suppressed)
                {
                    error.addSuppressed(suppressed);
                }
                throw error;
            }
            reader.close();
        }
        catch (IOException exception)
        {
            // A missing or unreadable guide only shows a toast; the lists keep whatever was read
            // before the error, possibly nothing.
            Toast message = Toast.makeText(activity, "Guide indisponible", Toast.LENGTH_LONG);
            message.show();
        }
    }

    /** L'onglet actif est mis en évidence. */
    public final void selectTab(int selected)
    {
        this.selected = selected;
        for (int index = 0; index < this.tabBar.getChildCount(); index++)
        {
            TextView tab = (TextView) this.tabBar.getChildAt(index);
            // Tags hold global page indexes set by showChapter, so the match works although the
            // column lists only one chapter.
            boolean flag = (Integer) tab.getTag() == selected;
            this.styleBackground(tab, flag ? -2758913 : -1, 10);
            tab.setTextColor(flag ? -14401920 : -15323294);
            tab.setSelected(flag);
            if (flag)
            {
                // For the highlighted entry only, an ActionRunnable in mode 3 is queued on the
                // page column with that entry.
                this.tabScroll.post(new ActionRunnable(this, tab, 3));
            }
        }
        // The body is redrawn and reset to the top on every selection, unlike a size change, which
        // keeps the position.
        this.renderPage();
        this.contentScroll.scrollTo(0, 0);
    }

    /**
     * Remplace le corps de lecture. Une ligne commençant par « % » désigne une
     * illustration PNG du dossier figures ; une image absente n'est pas affichée.
     */
    public final void renderPage()
    {
        this.contentLayout.removeAllViews();
        // A chapter with no page selects -1 and keeps an empty body.
        if (this.selected < 0)
        {
            return;
        }
        GuidePage p = (GuidePage) this.pages.get(this.selected);
        int chapter = p.chapter;
        Context context = this.activity;
        String header;
        // Chapter 2 gets a fixed header. Other chapters get a source header with a revision label,
        // 2011 for chapter 0 and 2016 otherwise, plus the page label; label "12" in chapter 1
        // gives "… 2016 · p. 12 · …".
        if (chapter == 2)
        {
            header = "NORVIK   /   MODE D’EMPLOI";
        }
        else
        {
            String revision = chapter == 0 ? "2011" : "2016";
            header = "PRÜFTECHNIK   /   " + revision + "   ·   p. " + p.page + "   ·   Adaptation NORVIK";
        }
        this.contentLayout.addView(this.createText(header, 12, -16749199, true));
        // The title is 5 larger than body text, so size 16 gives a 21 title.
        TextView heading = this.createText(p.title, this.fontSize + 5, -15323294, true);
        heading.setPadding(0, this.helper.dp(4), 0, this.helper.dp(3));
        this.contentLayout.addView(heading);
        for (int i = 0; i < p.lines.size(); i++)
        {
            String line = (String) p.lines.get(i);
            // charAt(0) cannot fail because the parser never stores empty lines. The first
            // character picks the kind: % for an illustration, + or ! for a section heading,
            // anything else for a paragraph printed in full.
            char marker = line.charAt(0);
            if (marker == '%')
            {
                String imageName = line.substring(1);
                // The name "plaque" is not a file; it becomes a button that opens the address help
                // through DialogTask mode 0.
                if (imageName.equals("plaque"))
                {
                    View plate = this.helper.button("Voir la plaque", new DialogTask(this, 0), false);
                    this.contentLayout.addView(plate);
                    continue;
                }
                // Figures come from figures/<name>.png under the app's external files directory.
                // Missing storage, a missing file or an undecodable file each skip the line
                // silently.
                File externalDir = context.getExternalFilesDir(null);
                if (externalDir == null)
                {
                    continue;
                }
                File file = new File(new File(externalDir, "figures"), imageName.concat(".png"));
                if (!file.isFile())
                {
                    continue;
                }
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                if (bitmap == null)
                {
                    continue;
                }
                ImageView image = new ImageView(context);
                image.setImageBitmap(bitmap);
                image.setAdjustViewBounds(true);
                image.setMaxHeight(this.helper.dp(190));
                image.setContentDescription("Agrandir l’illustration · " + p.title);
                image.setOnClickListener(new ImageClickListener(this, bitmap));
                this.contentLayout.addView(image, -1, -2);
                TextView hint = this.createText("Toucher pour agrandir", 12, -16749199, false);
                hint.setGravity(Gravity.CENTER);
                this.contentLayout.addView(hint);
                continue;
            }
            else if (marker == '+' || marker == '!')
            {
                // ! and + headings differ only in colour, and both drop the marker character.
                int color = marker == '!' ? -5951712 : -16749199;
                TextView section = this.createText(line.substring(1), this.fontSize, color, true);
                section.setPadding(0, this.helper.dp(11), 0, this.helper.dp(2));
                this.contentLayout.addView(section);
                continue;
            }
            // Plain paragraphs are selectable so their text can be copied.
            TextView paragraph = this.createText(line, this.fontSize, -14666157, false);
            paragraph.setPadding(0, this.helper.dp(3), 0, this.helper.dp(4));
            paragraph.setTextIsSelectable(true);
            this.contentLayout.addView(paragraph);
        }
        // The licence page adds the stored verified address, which is empty if none was saved.
        if (p.title.equals("Licence et transfert"))
        {
            String account = context.getSharedPreferences("admls_droit", 0).getString("adresse", "");
            this.contentLayout.addView(this.createText("Adresse vérifiée   " + account, this.fontSize, -16749199, true));
        }
        // The "Suite" button appears only when the next listed page has the same chapter. On page
        // 3 with page 4 in that chapter it reads "Suite · <title of 4> →", and its ActionTask code
        // 2 selects page 4; a chapter's last page gets none.
        if (this.selected + 1 < this.pages.size() && ((GuidePage) this.pages.get(this.selected + 1)).chapter == p.chapter)
        {
            int nextPage = this.selected + 1;
            String nextTitle = ((GuidePage) this.pages.get(nextPage)).title;
            View button = this.helper.button("Suite   ·   " + nextTitle + "   →", new ActionTask(this, nextPage, 2), false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = this.helper.dp(15);
            this.contentLayout.addView(button, params);
        }
    }

    /**
     * Change aussi la grille des titres à gauche et sélectionne la première page
     * du chapitre choisi.
     */
    public final void showChapter(int chapter)
    {
        // Chapter buttons are restyled by their position in tabButtons, then the left column is
        // rebuilt with only this chapter's pages.
        this.tabBar.removeAllViews();
        for (int chapterIndex = 0; chapterIndex < this.tabButtons.size(); chapterIndex++)
        {
            Button b = (Button) this.tabButtons.get(chapterIndex);
            boolean isSelectedButton = chapterIndex == chapter;
            this.styleBackground(b, isSelectedButton ? -14401920 : -1182723, 10);
            b.setTextColor(isSelectedButton ? -1 : -14401920);
            b.setSelected(isSelectedButton);
        }
        // firstPage keeps the first matching page in list order, which is selected at the end.
        int firstPage = -1;
        for (int c = 0; c < this.pages.size(); ++c)
        {
            GuidePage p = (GuidePage) this.pages.get(c);
            if (p.chapter != chapter)
            {
                continue;
            }
            if (firstPage < 0)
            {
                firstPage = c;
            }
            TextView tab = this.createText(p.title, 15, -15323294, true);
            // The tag stores the global page index that selectTab compares against.
            tab.setTag(c);
            tab.setGravity(Gravity.CENTER_VERTICAL);
            tab.setMinHeight(this.helper.dp(48));
            tab.setPadding(this.helper.dp(10), this.helper.dp(7), this.helper.dp(6), this.helper.dp(7));
            tab.setOnClickListener(new TabClickListener(this, c));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.bottomMargin = this.helper.dp(4);
            this.tabBar.addView(tab, params);
        }
        this.selectTab(firstPage);
    }

    /**
     * Builds a text view through UiFactory with the given size and colour. medium switches to the
     * medium sans-serif face, and every view gets 2 dp extra line spacing with a 1.04 multiplier.
     */
    public final TextView createText(String text, int size, int color, boolean medium)
    {
        TextView view = this.helper.text(text, size);
        view.setTextColor(color);
        if (medium)
        {
            view.setTypeface(Typeface.create("sans-serif-medium", 0));
        }
        view.setLineSpacing(this.helper.dp(2), 1.04F);
        return view;
    }

    /**
     * Gives the view a new filled, rounded background; radius is in dp, converted by UiFactory,
     * and each call makes its own drawable so views never share one.
     */
    public final void styleBackground(View view, int color, int radius)
    {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(this.helper.dp(radius));
        view.setBackground(drawable);
    }
}
