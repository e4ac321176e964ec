package app.ui;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GraphicsUtil {
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    
    private static String recordStoreName = "GameCommunity";
    
    private static String emptyText = "暂无数据";
    
    /** Scales an image to w x h by sampling columns, then rows. */
    public static Image scaleImage(Image image, int w, int h) {
        int w1 = image.getWidth();
        int h1 = image.getHeight();
        
        Image temp = Image.createImage(w, h1);
        Graphics tempGraphics = temp.getGraphics();
        
        // 16.16 fixed-point step in source pixels per target column; for example, w1=100 and w=50
        // gives step 2.0, starting at 1.0 to sample mid-pixel.
        int a10 = (w1 << 16) / w;
        int a11 = a10 / 2;
        
        for (int i = 0; i < w; i++, a11 += a10) {
            // A clip one pixel wide keeps only the sampled column of the shifted image.
            tempGraphics.setClip(i, 0, 1, h1);
            tempGraphics.drawImage(image, i - (a11 >> 16), 0, Graphics.LEFT | Graphics.TOP);
        }
        
        Image result = Image.createImage(w, h);
        Graphics resultGraphics = result.getGraphics();
        // Same sampling applied to rows of the column-scaled image, which already has the target
        // width.
        int b10 = (h1 << 16) / h;
        int b11 = b10 / 2;
        
        for (int j = 0; j < h; j++, b11 += b10) {
            resultGraphics.setClip(0, j, w, 1);
            resultGraphics.drawImage(temp, 0, j - (b11 >> 16), Graphics.LEFT | Graphics.TOP);
        }
        
        return result;
    }
    
    /** Tests whether x lies in (a, a+w) and y lies in (b, b+h). */
    public static boolean intersects(int x, int y, int a, int b, int w, int h) {
        //测试x是否在区间(a,a+w)中
        boolean xInRange = ((x < a + w) && (a < x));
        //测试y是否在区间(b,b+h)中
        boolean yInRange = ((y < b + h) && (b < y));
        
        return xInRange && yInRange;
    }

    /**
     * Tests whether v ∈ [0,max]
     * @param v the value to be tested
     * @param max the max value (inclusive)
     * @return true if v is in [0,max]
     */
    public static boolean inRange(int v, int max) {
        return v >= 0 && v <= max;
    }
    
    /** Tests whether (x,y) lies inside the circle centered at (a,b) with radius 15. */
    public static boolean inCircle(int x, int y, int a, int b) {
        return (x - a) * (x - a) + (y - b) * (y - b) <= 15 * 15;
    }

    /** Tests whether intervals [i1,i1+l1) and [i2,i2+l2) overlap. */
    public static final boolean rangesOverlap(int i1, int l1, int i2, int l2) {
        // Half-open ranges: ones that only touch, such as [0,5) and [5,8), do not overlap.
        return (i1 < i2 + l2) && (i2 < i1 + l1);
    }

    /**
     * Saves the current clip rectangle on the given Graphics object.
     *
     * @param g the Graphics object whose clip region is to be saved.
     */
    public static final void saveClip(Graphics g) {
        // The saved clip is one shared static slot, so nested saves overwrite each other.
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();
    }

    /**
     * Restores the saved clip rectangle to the given Graphics object.
     *
     * @param g the Graphics object whose clip region is to be restored.
     */
    public static final void restoreClip(Graphics g) {
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Draws the border of a rectangle (leaving the interior untouched)
     * using the given color.
     *
     * @param g the Graphics context.
     * @param color the color to draw with.
     * @param x left edge.
     * @param y top edge.
     * @param w width.
     * @param h height.
     */
    public static final void drawFrame(Graphics g, int color, int x, int y, int w, int h) {
        g.setColor(color);
        // Each line stops one pixel short of the corners, so the corner pixels are left unpainted.
        g.drawLine(x + 1, y, x + w - 2, y); // 上边框
        g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1); // 下边框
        g.drawLine(x, y + 1, x, y + h - 2); // 左边框
        g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2); // 右边框
    }

    /**
     * Draws a filled box with a border and white background.
     * The interior is painted with white (0xFFFFFF), then a border is drawn
     * in the specified color. The four inner corner pixels are then set
     * to the border color.
     *
     * @param g the Graphics context.
     * @param color the color of the border.
     * @param x left edge.
     * @param y top edge.
     * @param width the width of the box.
     * @param height the height of the box.
     */
    public static final void drawBox(Graphics g, int color, int x, int y, int width, int height) {
        // Fill interior with white.
        g.setColor(0xFFFFFF);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        // Draw the border.
        drawFrame(g, color, x, y, width, height);
        // Fill in the four inner corners with the border color to round them.
        g.fillRect(x + 1, y + 1, 1, 1); // top-left
        g.fillRect(x + 1, y + height - 2, 1, 1); // bottom-left
        g.fillRect(x + width - 2, y + 1, 1, 1); // top-right
        g.fillRect(x + width - 2, y + height - 2, 1, 1); // bottom-right
    }

    /** Draws a string horizontally centered at a and vertically centered at b. */
    public static void drawCenteredString(Graphics g, String s, int a, int b) {
        int halfHeight = g.getFont().getHeight() >> 1;
        g.drawString(s, a, b - halfHeight, Graphics.HCENTER | Graphics.TOP);
    }
    
    /**
     * 
     * @param src 原始字符串
     * @param sig 分隔符
     * @return 字符串数组
     */
    public static String[] splitString(String src, String sig) {
        Vector result = new Vector();
        int sigIndex = src.indexOf(sig);
        
        // Consecutive or trailing separators give empty strings, and input without the separator
        // gives a one-element array.
        while (sigIndex >= 0) {
            result.addElement(src.substring(0, sigIndex));
            src = src.substring(sigIndex + sig.length());
            sigIndex = src.indexOf(sig);
        }
        
        result.addElement(src);
        
        String[] strS = new String[result.size()];
        
        if (result.size() > 0) {
            for (int i = 0; i < result.size(); i++) {
                strS[i] = (String) result.elementAt(i);
            }
            return strS;
        }
        return strS;
    }
    
    /**
     * 自适应换行，可以处理中文
     * 在宽度到达{@code width}之后自动换行
     * @param text 源文本，为null时函数返回null
     * @param font 字体
     * @param width 宽度
     * @return 换行之后的字符串数组，如果text为null，返回null；
     *         如果text为空字符串，返回空数组
     */
    public static String[] wrapText(String text, Font font, int width) {
        if(text != null) {
            Vector v = new Vector();
            int head = 0;
            while(head < text.length()) {                
                int tail = 0;
                int next = 0;
                int sum = 0;
                int i = head;
                while(i < text.length()) {
                    char c = text.charAt(i);
                    if(c == '\n') {
                        tail = i;
                        next = i + 1;
                        break;
                    }
                    
                    int charWidth = font.charWidth(c);
                    sum += charWidth;
                    // The character that overflows starts the next line; a single character wider
                    // than width stands on a line of its own, so the line always moves on.
                    if(sum > width) {
                        if(i == head) {
                            i++;
                        }
                        tail = i;
                        next = i;
                        break;
                    }
                    
                    i++;
                }
                
                // Reached the end of the text without a break, so the rest becomes the last line.
                if(i == text.length()) {
                    tail = i;
                    next = i;
                }
                
                v.addElement(text.substring(head, tail));
                
                head = next;
            }
            
            // trim
            String[] lines = new String[v.size()];
            for(int i = 0; i < v.size(); i++) {
                // Trimming can drop leading spaces carried over from a width break.
                lines[i] = ((String) v.elementAt(i)).trim();
            }
            return lines;
        } else {
            return null;
        }
    }
    
    /**
     * 读取图像
     * @param path 资源路径
     * @return 图片对象
     */
    public static final Image loadImage(String path) {
        Image tileset = null;
        try {
            tileset = Image.createImage(path);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return tileset;
    }
    
    public static Image cropImage(Image img, int x, int y, int width, int height) {
        Image cropedImg = null;
        try {
            cropedImg = Image.createImage(img, x, y, width, height, Sprite.TRANS_NONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cropedImg;
    }
    
    public static void sleep(long mill) {
        try {
            Thread.sleep(mill);
        } catch(InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    public static void printLine(String s){
        System.out.println(s);
    }
    
    public static String firstWord(String s){
        if(s == null ||  "".equals(s)){
            return "";
        }
        if(s.indexOf(" ") < 0){
            return s;
        }else{
            return s.substring(0, s.indexOf(" "));
        }
    }
    
    /** Appends a word-wrapped string to the given text block. */
    public static void addWrappedText(TextBlock container, String text, int width, int alignment) {
        String[] lines = wrapText(text, Ui.defaultFont, width);
        for (int i = 0, n = lines.length; i < n; i++) {
            container.addLine(lines[i], alignment);
        }
    }

    /** Removes trailing whitespace; returns "" for null or blank input. */
    public static String trimText(String s) {
        if (s == null) return "";
        if (s.trim().equals("")) return "";
        // The leading "A" protects leading whitespace from trim, so only trailing whitespace is
        // removed.
        return ("A" + s).trim().substring(1);
    }
    
    public static String truncateText(String text, int maxWidth, Font font) {
        StringBuffer sb = new StringBuffer();
        int len = text.length();
        for(int i = 0; i < len; i++) {
            char c = text.charAt(i);
            if(c == '\n') {
                sb.append(" ");
                break;
            }
            sb.append(c);
            String s = sb.toString();
            int w = font.stringWidth(s);
            // The character that reaches maxWidth is removed, so the result stays narrower than
            // maxWidth.
            if(w >= maxWidth) {
                sb.deleteCharAt(sb.length() - 1);
                break;
            }
        }
        
        // When the text was cut, one more character is dropped to make room for the ellipsis; a
        // newline cut counts too, since its appended space is removed here.
        if(sb.length() < len) {
            sb.deleteCharAt(sb.length() - 1);
            sb.append("...");
        }
        
        return sb.toString();
    }
    
    public static int cjkAwareLength(String name) {
        int len = name.length();
        int count = 0;
        
        for(int i = 0; i < len; i++) {
            char unicode = name.charAt(i);
            // Each character in this CJK range counts as 3 and every other character as 1; for
            // example, "ab中" gives 5.
            boolean isCJK = unicode >= 0x4e00 && unicode <= 0x9fa5;
            if(isCJK) {
                count += 3;
            } else {
                count++;
            }
        }
        
        return count;
    }

    public static void saveRecord(String id) {
        byte[] data = id.getBytes();
        RecordStore store = null;
        try{
            store = RecordStore.openRecordStore(recordStoreName, true);
            // A new record is added on each call, so saving the same id twice stores it twice.
            store.addRecord(data, 0, data.length);
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            if(store != null){
                try{
                    store.closeRecordStore();
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        }
    }
    
    public static void deleteRecord2(int i){
        RecordStore store = null;
        try{
            store = RecordStore.openRecordStore(recordStoreName, true);
            store.deleteRecord(i);
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            if(store != null){
                try{
                    store.closeRecordStore();
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        }
    }
    
    public static Hashtable loadRecords(){
        Hashtable ts = new Hashtable();
        RecordStore store = null;
        RecordEnumeration e = null;
        try{
            store = RecordStore.openRecordStore(recordStoreName, true);
            e = store.enumerateRecords(null, null, true);
            System.out.println("rms size:" + e.numRecords());
            while(e.hasNextElement()){
                System.out.println("........");
                int i = e.nextRecordId();
                Integer id = new Integer(i);
                byte[] data = store.getRecord(id.intValue());
                String msgId = new String(data);
                System.out.println("get msgId:" + msgId + "      id:" + id);
                // Keyed by the stored text; duplicates keep the last record id seen.
                ts.put(msgId, id);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            if(e != null){
                try{
                    e.destroy();
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
            if(store != null){
                try{
                    store.closeRecordStore();
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        }
        return ts;
    }

    /** Adds page navigation buttons to the screen. */
    public static void addPageButtons(Screen btns, int pos, int count, int currentPage) {
        boolean[] enabled = new boolean[2];
        String log = "currentPage:" + currentPage + " pageCount:" + count;
        boolean hasPrev = true;
        boolean hasNext = true;
        if (currentPage <= 1) {
            hasPrev = false;
        }
        if (currentPage >= count) {
            hasNext = false;
        }
        enabled[0] = hasPrev;
        enabled[1] = hasNext;
        hasPrev = enabled[0];
        hasNext = enabled[1];
        if (!hasPrev && !hasNext) {
            return;
        }
        // Page buttons overlay
        Page overlay = new Page();
        overlay.type = 1;
        overlay.panelId = btns.id;  // panel id
        
        TextBlock navText = new TextBlock();
        // The alignment comes from pos in steps of 40; for example, pos 85 gives 2.
        navText.align = (byte) (pos / 40);
        navText.paddingY = 2;
        navText.paddingX = 2;
        navText.font = Ui.defaultFont;
        navText.focusable = false;
        overlay.add(navText);
        
        navText.addText("");
        if (hasPrev) {
            navText.appendLeft("上一页", 0x59A9DE);
            navText.focusItems.addElement(navText.items.lastElement());
        } else {
            // An empty left item keeps the next button on the right even without a previous
            // button.
            navText.appendLeft("", 0x59A9DE);
        }
        if (hasNext) {
            navText.appendRight("下一页", 0x59A9DE);
            // The newest item is made focusable so the button can be selected.
            navText.focusItems.addElement(navText.items.lastElement());
        }
        overlay.add(navText);
        
        btns.addPage(overlay);
        overlay.add(navText);
    }

    /** Opens a URL using the platform's browser. */
    public static void openUrl(MIDlet midlet, String url) {
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Splits an http:// URL into host and path.
     * @param url the URL to split
     * @return {host, path}, or null if the URL does not start with "http://"
     */
    public static String[] splitUrl(String url) {
        if(!url.startsWith("http://")) {
            return null;
        }
        
        String source = url.substring("http://".length());
        if (source.indexOf('/') == -1) {
            // A bare host asks for its root path.
            source += "/";
        }
        int index = source.indexOf('/');
        String host = source.substring(0, index);
        String fileName = source.substring(source.indexOf('/'));
        System.out.println(host);
        System.out.println(fileName);
        
        return new String[] {host, fileName};
    }
    
    /** Tests whether the string contains an '&' character. */
    public static boolean containsAmpersand(String s) {
        char[] invalid = new char[] {'&'};
        for (int i = 0, n = invalid.length; i < n; i++) {
            if (s.indexOf(invalid[i]) != -1) return true;
        }
        return false;
    }
    
    /** Tests whether the string contains any punctuation character. */
    public static boolean containsPunctuation(String s) {
        char[] punct = new char[] {'\u3000', ' ', '&', '~', '!', '@', '#',
            '$', '%', '^', '&', '*', '(', ')', '_', '=', '+', '`',
            '-', '{', '}', '[', ']', ';', ':', '"', '|', '>', '<', '.',
            '/', '?', '\u3002', '\uff01', '\uff1f', '\uff0c', '\u300a', '\u300b',
            '\u3001', '\uff1a', '\uff1b', '\u2018', '\u201c', '\u3010', '\u3011',
            '\uff08', '\uff09'};
        for (int i = 0, n = punct.length; i < n; i++) {
            if (s.indexOf(punct[i]) != -1) return true;
        }
        return false;
    }

    /** Creates a page showing the empty-data text (暂无数据). */
    public static Page createEmptyPage(int panelId, byte align) {
        Page page = new Page();
        page.type = 2;
        page.panelId = panelId;
        
        TextBlock text = new TextBlock();
        text.align = align;
        text.paddingY = 2;
        text.paddingX = 2;
        text.font = Ui.defaultFont;
        text.focusable = false;
        page.add(text);
        
        addWrappedText(text, emptyText, text.width, 0);
        page.add(text);
        
        return page;
    }

    /** Creates a page with the given wrapped text content. */
    public static Page createTextPage(int panelId, byte align, String content) {
        Page page = new Page();
        page.type = 2;
        page.panelId = panelId;
        
        TextBlock text = new TextBlock();
        text.align = align;
        text.paddingY = 2;
        text.paddingX = 2;
        text.font = Ui.defaultFont;
        text.focusable = false;
        page.add(text);
        
        addWrappedText(text, content, text.width, 0);
        page.add(text);
        
        return page;
    }

    /**
     * Creates a semi-transparent black image; pixels equal to magenta (0xFFFF00FF)
     * would become fully transparent.
     */
    public static Image createMaskImage(int w, int h) {
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        // Fill with black
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);

        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);

        // Convert magenta (0xFFFF00FF) to fully transparent (0x00FFFFFF)
        for (int i = rgb.length - 1; i >= 0; i--) {
            // The image is filled with opaque black, so no pixel equals magenta and every pixel
            // ends up with alpha 0x88.
            if (rgb[i] == 0xFFFF00FF) {
                rgb[i] &= 0x00FFFFFF;  // make fully transparent
            } else {
                rgb[i] = (rgb[i] & 0x00FFFFFF) | 0x88000000;  // semi-transparent
            }
        }

        return Image.createRGBImage(rgb, w, h, true);
    }

    /** Draws a 3-pixel blue border inside the given rectangle. */
    public static void drawEdgeBorder(Graphics g, int x, int y, int w, int h) {
        int savedColor = g.getColor();
        final int BORDER_COLOR = 0x2E94D4;
        final int BORDER_WIDTH = 3;
        g.setColor(BORDER_COLOR);
        // The bands are drawn inside the rectangle and overlap at the corners.
        g.fillRect(x, y, w, BORDER_WIDTH);                         // top
        g.fillRect(x + w - BORDER_WIDTH, y, BORDER_WIDTH, h);      // right
        g.fillRect(x, y + h - BORDER_WIDTH, w, BORDER_WIDTH);      // bottom
        g.fillRect(x, y, BORDER_WIDTH, h);                         // left
        g.setColor(savedColor);
    }

}
