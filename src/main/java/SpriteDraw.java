import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Images by type and index (/i/type_idx.png) and the sprite sets. Sets 0..191 are the resources
 * GameMain marks in neededResources; set 192 + t is map object type t. A set is /s/n.dat: an
 * image id (the image /s/i<id>.png), cells {sx, sy, w, h, dx, dy} with (dx, dy) the cell's top
 * left from the anchor point, and animations as lists of cell indices. tools/gen/GenArt.java
 * writes them. Every draw leaves the clip at the last drawn rectangle.
 */
public final class SpriteDraw {
    // 0 none, 1 mirror left-right, 2 flip upside down, 3 rotate 180
    private static final int[] TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR,
            Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180 };
    /**
     * 320 slots: sets 0..191 for resources, and 192 + t for up to 128 map object types.
     */
    private static Image[] images = new Image[320];
    private static short[][] cells = new short[320][];
    private static byte[][][] anims = new byte[320][][];

    public static Image loadImage(int type, int idx) {
        try {
            return Image.createImage(new StringBuffer().append("/i/").append(type).append('_').append(idx)
                    .append(".png").toString());
        } catch (Exception e) {
            return null;
        }
    }

    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y) {
        g.setClip(x, y, w, h);
        g.drawRegion(img, sx, sy, w, h, TRANSFORMS[transform], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws cell frame % n of the animation; true once the last cell is drawn (or no set). */
    public static boolean drawAnimation(Graphics g, int set, int anim, int frame, int x, int y, int flip) {
        if (!load(set)) {
            // A missing set counts as finished, so a caller waiting for the end does not stall.
            return true;
        }
        byte[] list = anims[set][anim];
        short[] c = cells[set];
        // The frame wraps around the list; each cell takes 6 shorts.
        int i = list[frame % list.length] * 6;
        // With a flip, the horizontal offset is reflected around the anchor. A cell at dx -4, 16
        // px wide, spans x-4..x+12 unflipped and x-12..x+4 flipped.
        drawRegion(g, images[set], c[i], c[i + 1], c[i + 2], c[i + 3], flip,
                flip == 0 ? x + c[i + 4] : x - c[i + 4] - c[i + 2], y + c[i + 5]);
        // This is true from the last cell on, so a caller passing a growing frame sees true after
        // one pass.
        return frame >= list.length - 1;
    }

    /** Map object: sprite frame of object type, animated by tick, at the tile centre. */
    public static void drawSprite(Graphics g, int type, int frame, int tick, int x, int y, int flip) {
        drawAnimation(g, 192 + type, frame, tick, x, y, flip);
    }

    /** Loads the object types that hold an index in used, frees the others. */
    public static void prepareSprites(BitFlags used, byte[] typeSizes, byte[] scriptCode) {
        int first = 0;
        for (int t = 0; t < typeSizes.length; t++) {
            free(192 + t);
            // typeSizes holds the last index of each type, cumulatively. With {3, 7}, type 0 owns
            // indices 0..3 and type 1 owns 4..7. Freeing first drops types that are no longer
            // used.
            for (int i = first; i <= typeSizes[t]; i++) {
                if (used.isSet(i)) {
                    load(192 + t);
                }
            }
            first = typeSizes[t] + 1;
        }
    }

    /** Loads every set marked in GameMain.neededResources. */
    public static void loadNeeded() {
        for (int i = 0; i < 192; i++) {
            if (GameMain.neededResources.isSet(i)) {
                load(i);
            }
        }
    }

    /** Menu closed: frees the sets left in neededResources, loads those in unloadResources. */
    public static void resetCache() {
        for (int i = 0; i < 192; i++) {
            if (GameMain.neededResources.isSet(i)) {
                free(i);
            }
            if (GameMain.unloadResources.isSet(i)) {
                load(i);
            }
        }
    }

    public static void clear() {
        for (int i = 0; i < images.length; i++) {
            free(i);
        }
    }

    private static void free(int n) {
        images[n] = null;
        cells[n] = null;
        anims[n] = null;
    }

    private static boolean load(int n) {
        if (images[n] != null) {
            return true;
        }
        try {
            DataInputStream in = new DataInputStream(SpriteDraw.class.getResourceAsStream(
                    new StringBuffer().append("/s/").append(n).append(".dat").toString()));
            Image img = Image.createImage(new StringBuffer().append("/s/i").append(in.readUnsignedByte())
                    .append(".png").toString());
            // Counts are unsigned bytes: at most 255 cells, 255 animations and 255 cells per
            // animation.
            short[] c = new short[in.readUnsignedByte() * 6];
            for (int i = 0; i < c.length; i += 6) {
                c[i] = in.readShort();
                c[i + 1] = in.readShort();
                c[i + 2] = (short) in.readUnsignedByte();
                c[i + 3] = (short) in.readUnsignedByte();
                // The anchor offsets are signed bytes, -128..127.
                c[i + 4] = in.readByte();
                c[i + 5] = in.readByte();
            }
            byte[][] a = new byte[in.readUnsignedByte()][];
            for (int i = 0; i < a.length; i++) {
                a[i] = new byte[in.readUnsignedByte()];
                in.readFully(a[i]);
            }
            in.close();
            // Arrays are stored only after the whole file has been read, and the image last, since
            // images[n] marks a set as loaded. A failed read leaves the set unloaded, and the next
            // call tries again.
            cells[n] = c;
            anims[n] = a;
            images[n] = img;
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
