package app.ui;

import java.util.Vector;

/**
 * A page of the community screens: its kind, the panel it belongs to and its text blocks.
 */
public class Page {
    public int type;
    public int panelId;
    /**
     * TextBlock objects, in the order add was called.
     */
    public Vector blocks = new Vector();

    public void add(TextBlock block) {
        blocks.addElement(block);
    }
}
