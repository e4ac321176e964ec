package collections;

import java.util.Vector;

/**
 * Ordered list of sprites (or of the Levels pooled for them).
 */
public final class SpriteList {
    private final Vector items;

    public SpriteList() {
        items = new Vector();
    }

    public SpriteList(int capacity) {
        items = new Vector(capacity);
    }

    public void add(Object item) {
        items.addElement(item);
    }

    /** Adds every element of the other list, in order. */
    public void append(SpriteList other) {
        // other must not be this list: size would grow each pass and the loop never end.
        for (int i = 0; i < other.size(); i++) {
            items.addElement(other.get(i));
        }
    }

    public Object get(int index) {
        return items.elementAt(index);
    }

    public int size() {
        return items.size();
    }

    public void removeAt(int index) {
        // Later items move down one place.
        items.removeElementAt(index);
    }

    public void clear() {
        items.removeAllElements();
    }
}
