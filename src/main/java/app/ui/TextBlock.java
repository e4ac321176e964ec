package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * A block of text lines on a Page. items holds the text of every line or button in order;
 * focusItems the ones that can be selected.
 */
public class TextBlock {
    public byte align;
    public int paddingX;
    public int paddingY;
    public Font font;
    public boolean focusable = true;
    /**
     * Default width in pixels; the screen is 240 wide.
     */
    public int width = 220;
    public Vector items = new Vector();
    /**
     * None of the add methods here touch this; it is filled from outside.
     */
    public Vector focusItems = new Vector();

    public void addText(String text) {
        items.addElement(text);
    }

    public void appendLeft(String text, int color) {
        items.addElement(text);
    }

    public void appendRight(String text, int color) {
        items.addElement(text);
    }

    public void addLine(String text, int alignment) {
        items.addElement(text);
    }
}
