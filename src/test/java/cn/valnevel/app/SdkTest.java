/*
 * Checks the helper classes of app.ui by calling them as the community screens do and comparing
 * exact strings, pixels, record ids and listener events. Most tests boot the emulated phone first,
 * since fonts, images, record stores and platform requests need a running MIDlet; the URL encoder
 * and the sort run without it. Record stores and the KeyState fields are shared statics, so each
 * test checks only the entries and keys it sets itself.
 */
package cn.valnevel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.ui.Comparer;
import app.ui.GraphicsUtil;
import app.ui.Page;
import app.ui.Screen;
import app.ui.TextBlock;
import app.ui.Ticker;
import app.ui.Ui;
import app.ui.UrlEncoder;
import app.ui.View;
import app.ui.ViewListener;
import input.KeyState;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 14: the community SDK helpers in app.ui, called as the SDK's screens call them. */
public class SdkTest {

    @Test
    public void urlEncoderKeepsSafeCharactersAndEscapesTheRest() {
        // A space becomes +, & becomes %26 and 中 becomes its three UTF-8 bytes, each escaped,
        // while letters and the dot are kept.
        assertEquals("a+b%26c%E4%B8%AD", UrlEncoder.encode("a b&c中", "UTF-8"));
        assertEquals("plain.text", UrlEncoder.encode("plain.text", "UTF-8"));
        // An unknown charset falls back for every character, not just the first escaped one.
        assertEquals("a%E4%B8%AD", UrlEncoder.encode("a中", "no-such-charset"));
    }

    @Test
    public void textHelpersSplitWrapTruncateAndMeasure() {
        Phone.boot();
        Font font = Ui.defaultFont;
        // The empty field between two commas is kept, so three parts come back.
        assertArrayEquals(new String[] {"a", "", "b"}, GraphicsUtil.splitString("a,,b", ","));
        int width = font.stringWidth("one two");
        // The width fits "one two" exactly, so the first line takes both words, and the newline
        // puts "four" on a line of its own at the end.
        String[] lines = GraphicsUtil.wrapText("one two three\nfour", font, width);
        assertEquals("one two", lines[0]);
        assertEquals("four", lines[lines.length - 1]);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(font.stringWidth(lines[i]) <= width);
        }
        // A character wider than the width stands on a line of its own.
        assertArrayEquals(new String[] {"a", "b"}, GraphicsUtil.wrapText("ab", font, 0));
        // The dots count toward the width: room for four letters leaves two letters and "...".
        assertEquals("ab...", GraphicsUtil.truncateText("abcdefgh", font.stringWidth("abcd"), font));
        // Only the trailing spaces go, and null gives the empty string.
        assertEquals("  x", GraphicsUtil.trimText("  x  "));
        assertEquals("", GraphicsUtil.trimText(null));
        assertEquals("first", GraphicsUtil.firstWord("first second"));
        // "ab中" counts as 5, more than its three characters.
        assertEquals(5, GraphicsUtil.cjkAwareLength("ab中"));
        assertTrue(GraphicsUtil.containsPunctuation("hi!"));
        assertFalse(GraphicsUtil.containsPunctuation("hi"));
        assertTrue(GraphicsUtil.containsAmpersand("a&b"));
    }

    @Test
    public void imageHelpersScaleCropAndMask() {
        Phone.boot();
        // Left half red, right half blue; halved to 10 by 5, each colour still covers its half, as
        // pixels 2 and 7 show.
        Image source = Image.createImage(20, 10);
        Graphics g = source.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 10, 10);
        g.setColor(0x0000FF);
        g.fillRect(10, 0, 10, 10);
        Image scaled = GraphicsUtil.scaleImage(source, 10, 5);
        assertEquals(10, scaled.getWidth());
        assertEquals(5, scaled.getHeight());
        assertEquals(0xFF0000, rgb(scaled, 2, 2) & 0xFFFFFF);
        assertEquals(0x0000FF, rgb(scaled, 7, 2) & 0xFFFFFF);
        Image cropped = GraphicsUtil.cropImage(source, 10, 0, 10, 10);
        assertEquals(0x0000FF, rgb(cropped, 0, 0) & 0xFFFFFF);
        // The mask is compared with its alpha, 0x88 over black, so no 0xFFFFFF mask is applied
        // here.
        assertEquals(0x88000000, rgb(GraphicsUtil.createMaskImage(4, 4), 1, 1));
    }

    /**
     * Returns the full ARGB value; callers mask with 0xFFFFFF where only the colour matters.
     */
    private static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0];
    }

    @Test
    public void recordHelpersKeepIdsInTheCommunityStore() {
        Phone.boot();
        // The store keeps records for the whole run, so the test checks its own keys rather than a
        // count; loadRecords maps each string to the record id that deleteRecord2 takes.
        GraphicsUtil.saveRecord("msg-1");
        GraphicsUtil.saveRecord("msg-2");
        Hashtable ids = GraphicsUtil.loadRecords();
        assertTrue(ids.containsKey("msg-1"));
        assertTrue(ids.containsKey("msg-2"));
        GraphicsUtil.deleteRecord2(((Integer) ids.get("msg-1")).intValue());
        ids = GraphicsUtil.loadRecords();
        assertFalse(ids.containsKey("msg-1"));
        assertTrue(ids.containsKey("msg-2"));
    }

    @Test
    public void pageBuildersMakeTextPagesAndNavigation() {
        Phone.boot();
        String text = "a long message that is wrapped over several lines of the page";
        // The text is wrapped into more than one line, none wider than 220 pixels.
        Page page = GraphicsUtil.createTextPage(3, (byte) 1, text);
        assertEquals(3, page.panelId);
        Vector lines = ((TextBlock) page.blocks.elementAt(0)).items;
        assertTrue(lines.size() > 1);
        for (int i = 0; i < lines.size(); i++) {
            assertTrue(Ui.defaultFont.stringWidth((String) lines.elementAt(i)) <= 220);
        }
        Vector empty = ((TextBlock) GraphicsUtil.createEmptyPage(3, (byte) 0).blocks.elementAt(0)).items;
        assertEquals("暂无数据", empty.elementAt(0));

        Screen screen = new Screen();
        screen.id = 7;
        // The navigation page takes the screen's id as its panel, alignment 2 and two focusable
        // items; the second call, with 1 and 1, adds no page.
        GraphicsUtil.addPageButtons(screen, 85, 3, 2);
        Page buttons = (Page) screen.pages.elementAt(0);
        TextBlock nav = (TextBlock) buttons.blocks.elementAt(0);
        assertEquals(7, buttons.panelId);
        assertEquals(2, nav.align);
        assertEquals(2, nav.focusItems.size());
        GraphicsUtil.addPageButtons(screen, 85, 1, 1);
        assertEquals(1, screen.pages.size());
    }

    @Test
    public void urlHelpersSplitAndOpen() {
        Phone.boot();
        // A URL with no path gets "/" as its path, and a scheme other than http gives null.
        assertArrayEquals(new String[] {"host.example", "/a/b?c=1"}, GraphicsUtil.splitUrl("http://host.example/a/b?c=1"));
        assertArrayEquals(new String[] {"host.example", "/"}, GraphicsUtil.splitUrl("http://host.example"));
        assertNull(GraphicsUtil.splitUrl("ftp://host.example/a"));
        // openUrl goes through the MIDlet's platform request, which Phone's emulator context
        // records.
        GraphicsUtil.openUrl(GameMIDlet.instance, "http://host.example/page");
        assertEquals("http://host.example/page", Phone.lastPlatformRequest);
    }

    @Test
    public void drawingHelpersFrameBoxesAndBorders() {
        Phone.boot();
        Image image = Image.createImage(20, 20);
        Graphics g = image.getGraphics();
        // The inside is filled white, while the edge and the pixel at (1, 1) just inside the
        // corner get the given colour.
        GraphicsUtil.drawBox(g, 0x00FF00, 0, 0, 10, 10);
        assertEquals(0xFFFFFF, rgb(image, 5, 5) & 0xFFFFFF);
        assertEquals(0x00FF00, rgb(image, 5, 0) & 0xFFFFFF);
        assertEquals(0x00FF00, rgb(image, 1, 1) & 0xFFFFFF);
        // A pixel two in from the left edge gets the border colour, while the middle is left
        // alone.
        GraphicsUtil.drawEdgeBorder(g, 10, 10, 10, 10);
        assertEquals(0x2E94D4, rgb(image, 12, 15) & 0xFFFFFF);
        assertTrue((rgb(image, 15, 15) & 0xFFFFFF) != 0x2E94D4);
    }

    @Test
    public void viewDispatchesKeyStatesToItsListener() {
        Phone.boot();
        final Vector events = new Vector();
        View view = new View();
        view.listener = new ViewListener() {
            public void onEvent(View source, int code) {
                events.addElement(new Integer(code));
            }
        };
        // The KeyState fields are set directly; the five calls below raise four codes, in the
        // order asserted at the end.
        KeyState.primary = 99;
        view.dispatchKey();
        KeyState.primary = 98;
        view.onSelect();
        KeyState.primary = Ui.leftSoftKey;
        view.handleSoftKey();
        view.useBackKey = false;
        KeyState.secondary = 8;
        view.dispatchKey();
        view.resetKeys();
        KeyState.secondary = 99;
        view.dispatchKey();
        assertEquals("[-2, -3, -2, -2]", events.toString());
    }

    @Test
    public void tickerSortIsAStableMergeSort() {
        // Sorting by the first letter only, equal letters keep their input order: a1 before a2,
        // and b2 before b1.
        Object[] items = {"b2", "a1", "c1", "b1", "a2"};
        Ticker.sort(items, new Comparer() {
            public int compare(Object a, Object b) {
                return ((String) a).charAt(0) - ((String) b).charAt(0);
            }
        });
        assertArrayEquals(new Object[] {"a1", "a2", "b2", "b1", "c1"}, items);
    }
}
