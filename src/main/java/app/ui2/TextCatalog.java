/*
 * Resolves integer text ids to strings. The high 16 bits pick a catalog file listed in
 * "/tcatalog", and the low 16 bits give the entry within it. Each of two slots holds a reader and
 * a cache keyed by the full id. Slot 1 swaps its reader whenever a page other than the current
 * ones is asked for.
 */
package app.ui2;

import java.util.Hashtable;

import resource.DataReader;

public final class TextCatalog {
    private static Hashtable[] textCaches   = new Hashtable[2];
    private static DataReader[] readers      = new DataReader[2];
    private static short[]      currentPages = new short[2];
    private static String[]     catalogNames;

    public TextCatalog() {
        init();
    }

    public static final void init() {
        for (int i = 0; i < textCaches.length; i++) {
            textCaches[i] = new Hashtable();
        }
        for (int i = 0; i < currentPages.length; i++) {
            currentPages[i] = -1;
        }
        loadCatalog("/tcatalog");
    }

    /**
     * Entries read are cached under the full id, so entries from an earlier page stay valid after
     * slot 1 changes reader.
     */
    private static String lookupText(Integer integer, int slot, int id) {
        String string;
        if ((string = (String) textCaches[slot].get(integer)) != null) {
            return string;
        }
        if (readers[slot] != null) {
            readers[slot].seek(id & 0xffff, 0);
            if ((string = readers[slot].readString()) == null) {
                Log.error("Can't Access TEXT with ID = 0x" + Integer.toHexString(id) + "\n");
            }
            if (string != null) {
                textCaches[slot].put(integer, string);
            }
        }
        return string;
    }

    /**
     * For example, 0x00020005 has page 2 and entry 5. Slot 0 is used only when the page equals
     * currentPages[0], which init sets to -1.
     */
    public static String getText(int id) {
        Integer integer = new Integer(id);
        String string;
        int page;
        // the upper 16 bits of the id select the catalog file
        if ((page = id >> 16) != currentPages[0]) {
            if (page != currentPages[1]) {
                readers[1] = new DataReader(Log.loadBytes("/" + catalogNames[page]));
                currentPages[1] = (short) page;
            }
            string = lookupText(integer, 1, id);
        } else {
            string = lookupText(integer, 0, id);
        }
        return string;
    }

    /**
     * The name table is read only once, even if init runs again. The file gives a count, then that
     * many names, stopping early at end of data.
     */
    private static void loadCatalog(String string) {
        if (catalogNames != null) {
            return;
        }
        DataReader dataReader;
        short count = (dataReader = new DataReader(Log.loadBytes(string))).readCount();
        catalogNames = new String[count];
        for (int i = 0; !dataReader.isAtEnd() && i < count; i++) {
            catalogNames[i] = dataReader.readString();
        }
    }
}
