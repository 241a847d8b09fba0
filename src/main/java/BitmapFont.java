import java.util.Vector;

/**
 * A font drawn from one image: glyph i is the strip of the image that starts at the sum of the
 * widths before it, widths[i] wide and height tall. Characters not in chars are passed over.
 */
public final class BitmapFont {
    private final short imageId;
    private final byte[] widths;
    private final byte height;
    private final char[] chars;
    private final short[] offsets;
    private int color;

    public BitmapFont(short imageId, byte[] widths, byte height, char[] chars) {
        this.imageId = imageId;
        this.widths = widths;
        this.height = height;
        this.chars = chars;
        this.offsets = new short[widths.length];
        for (int i = 1; i < widths.length; ++i) {
            offsets[i] = (short) (offsets[i - 1] + widths[i - 1]);
        }
    }

    /**
     * The glyphs are the image's own pixels; the colour is kept as the text colour the screens
     * asked for.
     */
    public void setColor(int color) {
        this.color = color;
    }

    public int getHeight() {
        return height;
    }

    private int glyph(char c) {
        for (int i = 0; i < chars.length; ++i) {
            if (chars[i] == c) {
                return i;
            }
        }
        return -1;
    }

    private int width(char[] text, int start, int end) {
        int width = 0;
        for (int i = start; i < end; ++i) {
            int glyph = glyph(text[i]);
            if (glyph >= 0) {
                width += widths[glyph];
            }
        }
        return width;
    }

    /**
     * Each glyph is drawn through a clip of its own size; the clip is reset to the whole screen
     * afterwards.
     */
    public void drawString(Graphics g, int x, int y, String text) {
        for (int i = 0; i < text.length(); ++i) {
            int glyph = glyph(text.charAt(i));
            if (glyph < 0) {
                continue;
            }
            g.setClip(x, y, widths[glyph], height);
            g.drawImage(imageId, x - offsets[glyph], y);
            x += widths[glyph];
        }
        g.resetClip();
    }

    /**
     * Align 0 puts the text's left edge at x, 1 its centre and 2 its right edge.
     */
    public void drawAligned(Graphics g, int x, int y, String text, byte align) {
        int width = width(text.toCharArray(), 0, text.length());
        drawString(g, x - width * align / 2, y, text);
    }

    /**
     * Breaks the text into lines no wider than width, at '\n' and at spaces. Empty lines are kept,
     * and a word wider than a line stands alone on its line.
     */
    public String[] wrap(char[] text, int width) {
        Vector<String> lines = new Vector<>();
        int start = 0;
        int space = -1;
        for (int i = 0; i <= text.length; ++i) {
            if (i == text.length || text[i] == '\n') {
                lines.add(new String(text, start, i - start));
                start = i + 1;
                space = -1;
            } else if (text[i] == ' ') {
                space = i;
            } else if (width(text, start, i + 1) > width && space >= start) {
                lines.add(new String(text, start, space - start));
                start = space + 1;
            }
        }
        return lines.toArray(new String[0]);
    }
}
