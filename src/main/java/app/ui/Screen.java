package app.ui;

import java.util.Vector;

/**
 * A community screen made of pages.
 */
public class Screen {
    public int id;
    /**
     * Page objects, in the order addPage was called.
     */
    public Vector pages = new Vector();

    public void addPage(Page page) {
        pages.addElement(page);
    }
}
