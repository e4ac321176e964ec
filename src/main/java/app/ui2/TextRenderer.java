package app.ui2;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{

    private Font img = Font.getFont(0, 0, 8);

    private int charWidth , verts;
    private int wing;
    private int[] colors = null;
    private int textColor = 0xFFFFFF;
    private int shadowColor = -1;
    private boolean dirty = false;
    private static int savedPalette;
    private int wave;
    private int paletteIndex;
    private static int textWidth;
    private static int textHeight;
    public int lineHeight;
    private int fins;
    private int spaceWidth;
    private boolean underline = false;
    private boolean bold = false;
    private static short[] lineBreaks;
    private static int rangeStart = -1;
    private static int rangeEnd = -1;
    private static int charLimit = -1;
    private static boolean limitEnabled = false;

    public TextRenderer(String name, int palette[])
    {
        // A palette holds a (color, shadow) pair for each digit escape.
        colors = palette;
        if(palette != null)
            wave = palette.length >> 1;
        spaceWidth = 6;
        lineHeight = 19;
        updateLineGap();
        wing = 1;
        resetBounds();
    }

    public final void setColor(int i)
    {
        textColor = i;
    }

    // Draws the shadow first, then the glyph one pixel up and to the left.
    private void drawGlyph(Graphics g, char c, int x, int y)
    {
        g.setFont(img);
        if(colors != null)
        {
            int shadow;
            if((shadow = colors[(paletteIndex << 1) + 1]) >= 0)
            {
                g.setColor(shadow);
                g.drawChar(c, x, y - 1, 0);
            }
            g.setColor(colors[paletteIndex << 1]);
            g.drawChar(c, x - 1, y - 2, 0);
        } else
        {
            int shadow;
            if((shadow = shadowColor) >= 0)
            {
                g.setColor(shadow);
                g.drawChar(c, x, y - 1, 0);
            }
            g.setColor(textColor);
            g.drawChar(c, x - 1, y - 2, 0);
        }
    }

    private void resetBounds()
    {
        charWidth = 0;
        verts = Shot.screenHeight;
    }

    private void updateLineGap()
    {
        fins = lineHeight >> 2;
    }

    public final String wrapText(String s, int maxWidth)
    {
        String result = "";
        int length = s.length();
        int start = 0;
        int lineWidth = 0;
        int pos = 1;
        if(lineBreaks == null)
            lineBreaks = new short[300];
        int count = s.length();
        // lineBreaks[0] holds the line count, followed by (end index, width) pairs.
        for(int idx = 0; idx < count; idx++)
        {
            char c;
            if((c = s.charAt(idx)) == '\n')
            {
                lineBreaks[pos++] = (short)idx;
                lineBreaks[pos++] = (short)lineWidth;
                lineWidth = 0;
            } else
            if(c == '\\')
            {
                idx++;
                if((c = s.charAt(idx)) == 'n')
                {
                    lineBreaks[pos++] = (short)(idx + 1);
                    lineBreaks[pos++] = (short)lineWidth;
                    lineWidth = 0;
                }
            } else
            {
                lineWidth += glyphWidth(c) + wing;
                if(lineWidth > maxWidth)
                {
                    lineBreaks[pos++] = (short)idx;
                    lineBreaks[pos++] = (short)(lineWidth - glyphWidth(c) - wing);
                    lineWidth = 0;
                    idx--;
                }
            }
        }

        lineBreaks[pos++] = (short)length;
        lineBreaks[pos++] = (short)lineWidth;
        lineBreaks[0] = (short)(pos >> 1);
        for(int line = 0; line < lineBreaks[0]; line++)
        {
            if(start != 0 && (start >= length || s.charAt(start) != '\n'))
                result += "\n";
            result += s.substring(start, lineBreaks[(line << 1) + 1]);
            start = lineBreaks[(line << 1) + 1];
        }

        return result;
    }

    // Escapes: \_ toggles underline, \^ toggles bold, \n starts a new line, \<digit> selects a palette.
    public final void drawText(Graphics g, String s, int x, int y, int anchor,
                               boolean keepPalette)
    {
        FrameClock.beginSection("DrawString");
        if(s != null)
        {
            boolean isString = s != null;
            char chars[] = null;
            if(s != null || chars != null)
            {
                textWidth = 0;
                textHeight = lineHeight;
                int width = 0;
                int from = rangeStart >= 0 ? rangeStart : 0;
                int to = isString ?
                         rangeEnd >= 0 ? rangeEnd : s.length() :
                         rangeEnd >= 0 ? rangeEnd : chars.length;
                boolean measureBold = bold;
                for(int idx = from; idx < to; idx++)
                {
                    char c;
                    if((c = isString ? s.charAt(idx) : chars[idx]) == '\\')
                    {
                        idx++;
                        if((isString ? s.charAt(idx) : chars[idx]) == '^')
                            measureBold = !measureBold;
                        if((isString ? s.charAt(idx) : chars[idx]) == 'n')
                        {
                            if(width > textWidth)
                                textWidth = width;
                            width = 0;
                            textHeight += fins + lineHeight;
                        }
                    } else
                    {
                        if(c <= ' ')
                        {
                            if(c == ' ')
                            {
                                width += spaceWidth;
                                continue;
                            }
                            if(c == '\n')
                            {
                                if(width > textWidth)
                                    textWidth = width;
                                width = 0;
                                textHeight += fins + lineHeight;
                                continue;
                            }
                            if(c == '\u0001')
                            {
                                idx++;
                                continue;
                            }
                            if(c != '\u0002')
                                continue;
                            idx++;
                        }
                        width += glyphWidth(isString ? s.charAt(idx) : chars[idx]) + wing;
                        if(measureBold)
                            width++;
                    }
                }

                if(width > textWidth)
                    textWidth = width;
                if(textWidth > 0)
                    textWidth -= wing;
            }
            if((anchor & (Graphics.RIGHT | Graphics.HCENTER | Graphics.BOTTOM | Graphics.VCENTER)) != 0)
            {
                if((anchor & Graphics.RIGHT) != 0)
                    x -= textWidth;
                else
                if((anchor & Graphics.HCENTER) != 0)
                    x -= textWidth >> 1;
                if((anchor & Graphics.BOTTOM) != 0)
                    y -= textHeight;
                else
                if((anchor & Graphics.VCENTER) != 0)
                    y -= textHeight >> 1;
            }
            int penX = x;
            int penY = y;
            if(keepPalette)
                savedPalette = paletteIndex;
            int drawFrom = rangeStart >= 0 ? rangeStart : 0;
            int drawTo = isString ?
                         rangeEnd >= 0 ? rangeEnd : s.length() :
                         rangeEnd >= 0 ? rangeEnd : chars.length;
            if(charLimit >= 0 && drawTo > charLimit)
                drawTo = charLimit;
            int maxY = verts;
            boolean underlined = underline;
            boolean emboldened = bold;
            for(int idx = drawFrom; idx < drawTo; idx++)
            {
                char c;
                if((c = isString ? s.charAt(idx) : chars[idx]) == '\\')
                {
                    idx++;
                    char code;
                    if((code = isString ? s.charAt(idx) : chars[idx]) == '_')
                        underlined = underline = !underlined;
                    else
                    if(code == '^')
                        emboldened = bold = !emboldened;
                    else
                    if(code == 'n')
                    {
                        penX = x;
                        penY += fins + lineHeight;
                    } else
                    {
                        int palette = (code & 0xff) - 48;
                        if(palette < wave && palette >= 0)
                            paletteIndex = palette;
                        else
                            paletteIndex = 0;
                    }
                } else
                if(c <= ' ')
                {
                    if(c == ' ')
                    {
                        if(underlined)
                        {
                            int underX = penX + (spaceWidth - glyphWidth(95) >> 1);
                            if(penY >= 0 && penY <= maxY)
                                drawGlyph(g, '_', underX, penY);
                        }
                        penX += spaceWidth;
                    } else
                    if(c == '\n')
                    {
                        penX = x;
                        penY += fins + lineHeight;
                    }
                } else
                {
                    if(penY >= 0 && penY <= maxY)
                        drawGlyph(g, c, penX, penY);
                    if(underlined)
                    {
                        int underX = penX + (glyphWidth(c) - glyphWidth(95) >> 1);
                        if(penY >= 0 && penY <= maxY)
                            drawGlyph(g, '_', underX, penY);
                    }
                    if(emboldened)
                    {
                        penX++;
                        if(penY >= 0 && penY <= maxY)
                            drawGlyph(g, c, penX, penY);
                    }
                    penX += glyphWidth(c) + wing;
                }
            }

            if(keepPalette)
                paletteIndex = savedPalette;
        }
        FrameClock.endSection();
    }

    public final void drawMultiLine(Graphics g, String s, int x, int y, int anchor)
    {
        int length = s.length();
        int count = 2;
        for(int i = 0; i < length; i++)
            if(s.charAt(i) == '\n')
                count++;
        int breaks[] = new int[count];
        int lines = 0;
        breaks[0] = -1;
        for(int i = 0; i < length; i++)
            if(s.charAt(i) == '\n')
                breaks[++lines] = i;
        breaks[++lines] = length;
        int step = fins + lineHeight;
        if((anchor & Graphics.BOTTOM) != 0)
            y -= step * (lines - 1);
        else
        if((anchor & Graphics.VCENTER) != 0)
            y -= step * (lines - 1) >> 1;
        for(int i = 0; i < lines; i++)
        {
            rangeStart = breaks[i] + 1;
            rangeEnd = breaks[i + 1];
            drawText(g, s, x, y + i * step, anchor, false);
        }

        rangeStart = -1;
        rangeEnd = -1;
    }

    private int glyphWidth(int c)
    {
        return img.charWidth((char)c);
    }

}
