/*
 * Plain holder for one parsed guide page; chapter is an index into the headings list and lines
 * holds the page's raw non-empty text lines.
 */
package app.laser;

import java.util.ArrayList;

/**
 * Une page du guide : son chapitre, son titre, son numéro et son contenu brut.
 * Cette petite structure est stockée dans la liste des pages chargées depuis guide.txt.
 */
public final class GuidePage
{
    public int chapter;
    public String title;
    public String page;
    public ArrayList lines;
}
