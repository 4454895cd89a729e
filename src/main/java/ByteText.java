import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * Text kept as UTF-16BE byte arrays, 2 bytes a character. Characters are drawn with the
 * current font on a fixed 12 px grid, a line being 12 px high. Character 4 breaks a line and
 * character 6 ends the text; characters below 32 are markers, neither drawn nor counted in
 * widths. In drawRichText the markers 0..3 set the colour ScreenRenderer.altPalette[marker]
 * (0 is the usual text colour); the colour carries on into the next line drawn.
 * A colour array gives one colour per pixel row of the 12 px line; null draws in the current
 * colour. Start and end positions are in characters.
 */
public class ByteText {
    private static final byte[] EMPTY = new byte[0];

    public static void drawText(Graphics g, byte[] text, int x, int y, int[] colors) {
        // Length in characters; an odd trailing byte is ignored.
        draw(g, text, x, y, colors, 0, text.length / 2, false);
    }

    public static void drawTextRow(Graphics g, byte[] text, int x, int y, int[] colors) {
        draw(g, text, x, y, colors, 0, text.length / 2, false);
    }

    /** Draws characters start..end-1. */
    public static void drawTextRange(Graphics g, byte[] text, int x, int y, int[] colors, int start, int end) {
        draw(g, text, x, y, colors, start, end, false);
    }

    /** Anchor 2 centres the text on x; any other anchor draws it from x. */
    public static void drawTextAligned(Graphics g, byte[] text, int x, int y, int[] colors, int anchor) {
        if (anchor == 2) {
            // The width skips markers, so coloured text still centres on x.
            x -= textWidth(text, 0, text.length / 2) / 2;
        }
        draw(g, text, x, y, colors, 0, text.length / 2, false);
    }

    public static void drawPlainText(Graphics g, byte[] text, int x, int y) {
        draw(g, text, x, y, null, 0, text.length / 2, false);
    }

    public static void drawRichText(Graphics g, byte[] text, int x, int y) {
        draw(g, text, x, y, null, 0, text.length / 2, true);
    }

    /** Pixel width of characters start..end-1. */
    public static int textWidth(byte[] text, int start, int end) {
        return run(null, text, 0, 0, start, end, false);
    }

    private static void draw(Graphics g, byte[] text, int x, int y, int[] colors, int start, int end, boolean rich) {
        if (colors == null) {
            run(g, text, x, y, start, end, rich);
            return;
        }
        // With colours, the line is drawn once per colour row, each clipped to the single pixel
        // row y + r. Markers are not applied on this path.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        int color = g.getColor();
        for (int r = 0; r < colors.length; r++) {
            g.setClip(cx, cy, cw, ch);
            // Intersecting with the saved clip keeps rows outside it hidden.
            g.clipRect(cx, y + r, cw, 1);
            g.setColor(colors[r]);
            run(g, text, x, y, start, end, false);
        }
        // The caller's clip and colour are restored after the passes.
        g.setClip(cx, cy, cw, ch);
        g.setColor(color);
    }

    /** Draws (g not null) and measures characters start..end-1; returns the width. */
    private static int run(Graphics g, byte[] text, int x, int y, int start, int end, boolean rich) {
        int w = 0;
        for (int i = start; i < end; i++) {
            int c = charAt(text, i);
            if (c == 6) {
                break;
            }
            if (c >= 32) {
                if (g != null) {
                    g.drawChar((char) c, x + w, y, Graphics.TOP | Graphics.LEFT);
                }
                w += 12;
            } else if (rich && c < 4) {
                g.setColor(ScreenRenderer.altPalette[c]);
            }
        }
        return w;
    }

    private static int charAt(byte[] text, int i) {
        // One big-endian UTF-16 code unit.
        return (text[i * 2] & 0xff) << 8 | text[i * 2 + 1] & 0xff;
    }

    /** a followed by len bytes of b from off. */
    public static byte[] concat(byte[] a, byte[] b, int off, int len) {
        byte[] r = new byte[a.length + len];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, off, r, a.length, len);
        return r;
    }

    public static byte[] appendBytes(byte[] a, byte[] b, int off, int len) {
        return concat(a, b, off, len);
    }

    /** The number in decimal digits as text. */
    public static byte[] fromInt(int value) {
        String s = String.valueOf(value);
        byte[] r = new byte[s.length() * 2];
        for (int i = 0; i < s.length(); i++) {
            // The high byte stays 0, so -12 becomes 00 2D 00 31 00 32.
            r[i * 2 + 1] = (byte) s.charAt(i);
        }
        return r;
    }

    public static byte[] digitsOf(int value) {
        return fromInt(value);
    }

    public static boolean startsWith(byte[] text, byte[] prefix) {
        if (prefix.length > text.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            // Compared byte for byte, so both must use the same encoding.
            if (text[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /** Index of the first character c at or after from, or -1. */
    public static int indexOf(byte[] text, int c, int from) {
        for (int i = from; i < text.length / 2; i++) {
            if (charAt(text, i) == c) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Splits text into lines no wider than width px: at each character 4 (dropped) and before
     * the character that would pass the width; stops at character 6 or the end.
     */
    public static byte[][] wrapLines(byte[] text, int width) {
        Vector lines = new Vector();
        int n = text.length / 2, start = 0, w = 0;
        for (int i = 0; ; i++) {
            // Past the end counts as character 6, so the last line is flushed.
            int c = i < n ? charAt(text, i) : 6;
            if (c == 4 || c == 6 || c >= 32 && w + 12 > width) {
                // An empty line is dropped only at the end; two 4s in a row give an empty line.
                if (c != 6 || i > start) {
                    lines.addElement(concat(EMPTY, text, start * 2, (i - start) * 2));
                }
                if (c == 6) {
                    break;
                }
                // A 4 is dropped; the character that would pass the width starts the next line.
                // Width 30 turns "ABC" into "AB" and "C".
                start = c == 4 ? i + 1 : i;
                w = 0;
            }
            if (c >= 32) {
                w += 12;
            }
        }
        byte[][] r = new byte[lines.size()][];
        lines.copyInto(r);
        return r;
    }

    public static byte[][] splitLines(byte[] text, int width) {
        return wrapLines(text, width);
    }

    public static byte[][] splitRows(byte[] text, int width) {
        return wrapLines(text, width);
    }
}
