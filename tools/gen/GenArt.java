import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Placeholder art of the game (desktop tool, part of the data generator; GenData.main calls
 * run): the images SpriteDraw.loadImage and Image.createImage read, the sprite sets /s/n.dat
 * with their images /s/i<n>.png, the maps of chapters 0 and 20, and silent MIDI files
 * (writeMidi). Formats: see SpriteDraw and TileMap.
 */
public class GenArt {
    /**
     * Set by run. png prefixes it, while write takes full paths.
     */
    static String out;

    public static void main(String[] args) throws IOException {
        run(args.length > 0 ? args[0] : "src/main/resources");
    }

    public static void run(String outDir) throws IOException {
        out = outDir;
        // {type, idx, width, height, colour}: plain single-colour images
        int[][] plain = {
            {1, 0, 320, 40, 0x2a2a3a},     // HUD strip, drawn bottom-left at (0, 240)
            {2, 0, 115, 75, 0x8a5a2a},     // uiSheet: caps 88x21 at y 0/22, icons at y 43, corners, arrows
            {2, 2, 112, 112, 0x6a6a8a},    // iconSheet
            {3, 3, 14, 8, 0xd0c040},       // statusIcon at (102, 215)
            {3, 4, 16, 16, 0x804040},      // barIcon
            {4, 0, 160, 80, 0x3060a0},     // logo (centred)
            {4, 1, 320, 240, 0x203050},    // title background
            {4, 20, 36, 12, 0x808080},     // footer at (142, 226)
            {17, 0, 149, 36, 0x7a4a8a},    // banner 41x36 + four 27x27 companion heads
            {19, 0, 52, 70, 0xc09070},     // portrait
            {20, 0, 132, 22, 0x5a5a5a},    // six 22x22 equipment slots
        };
        for (int[] p : plain) {
            png("/i/" + p[0] + "_" + p[1] + ".png", solid(p[2], p[3], p[4]));
        }
        // title menu entries (4, 2..8: Config.count 5 reads slots up to 2 + 4 + 2), bottom-centre at (160, 230)
        for (int i = 2; i <= 8; i++) {
            // Each entry gets a different colour (i * 0x0a0a00), so the title test can tell the
            // images apart.
            png("/i/4_" + i + ".png", solid(120, 20, 0x405080 + i * 0x0a0a00));
        }
        png("/jt.png", solid(20, 19, 0xe0c060));
        png("/moon3.png", solid(24, 24, 0xf0f0c0));
        png("/particle.png", solid(4, 4, 0xffe080));
        // digit strips: 10 digits and the sign cell (index 10)
        png("/i/3_0.png", digits(5, 7, 0xffffff, "+"));
        png("/i/3_1.png", digits(9, 12, 0xff4040, "-"));
        png("/i/3_2.png", digits(16, 19, 0xffff40, "-"));
        png("/i/14_0.png", digits(18, 26, 0xffffff, "-"));
        // item icons: 16x16 cells, 7 a row, one colour each
        BufferedImage icons = new BufferedImage(112, 16 * 37, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 7 * 37; i++) {
            fill(icons, i % 7 * 16, i / 7 * 16, 16, 16, hue(i));
        }
        png("/i/15_0.png", icons);
        // tilesets: 4 tiles of 16x16 (0 floor, 1 wall, 2 water, 3 path)
        png("/i/0_0.png", tiles(new int[] {0xc8b478, 0x606060, 0x3050a0, 0xa08050}));
        png("/i/0_1.png", tiles(new int[] {0x4a8a3a, 0x505050, 0x2a4a9a, 0x8a6a3a}));
        // Sets 0..191. 192 and 193 are the map object types.
        for (int n = 0; n < 192; n++) {
            spriteSet(n);
        }
        objectTypes();
        maps();
    }

    /** A silent MIDI file /<n>.mid: one track, a tempo and the end of track after four beats. */
    public static void writeMidi(String outDir, int n) throws IOException {
        // Delta 0, tempo FF 51 03 0x07a120 = 500000 µs a quarter, delta 0x83 0x00 = 3 * 128 = 384
        // ticks, FF 2F 00 ends the track.
        byte[] track = {0, (byte) 0xff, 0x51, 3, 7, (byte) 0xa1, 0x20, (byte) 0x83, 0, (byte) 0xff, 0x2f, 0};
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("MThd");
        d.writeInt(6);
        // Format 0, one track, 96 ticks a quarter, so the 384-tick delta is four beats.
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        d.writeInt(track.length);
        d.write(track);
        write(outDir + "/" + n + ".mid", b.toByteArray());
    }

    /**
     * Sprite set n. Generic: 12 cells of 16x24 (3 per facing: 0 normal, 1 step, 2 action), anchor
     * bottom-centre, 18 animations a = facing * 3 + variant (facing (a / 3) % 4), 4 frames each.
     * 93..107 portraits 48x64 anchored bottom-right, 108 a 10x4 blink, 59 a 16x16 icon centred.
     */
    static void spriteSet(int n) throws IOException {
        int c = hue(n);
        BufferedImage img;
        int[][] cells;
        int[][] anims = new int[18][];
        // 93..107 are portraits, 108 the blink and 59 the icon. Every other set is a character
        // set.
        if (n >= 93 && n <= 107 || n == 108 || n == 59) {
            int w = n == 108 ? 10 : n == 59 ? 16 : 48, h = n == 108 ? 4 : n == 59 ? 16 : 64;
            // dx, dy = -w, -h anchors bottom-right; -w/2, -h/2 anchors the centre.
            int dx = n == 108 ? -5 : n == 59 ? -8 : -48, dy = n == 108 ? -2 : n == 59 ? -8 : -64;
            img = new BufferedImage(w * 2, h, BufferedImage.TYPE_INT_RGB);
            fill(img, 0, 0, w, h, c);
            fill(img, w, 0, w, h, c);
            // The second cell differs only by its darker bottom quarter, so switching cells shows.
            fill(img, w, h * 3 / 4, w, h / 4, dark(c));
            cells = new int[][] {{0, 0, w, h, dx, dy}, {w, 0, w, h, dx, dy}};
            for (int a = 0; a < 18; a++) {
                // The blink shows cell 1 only in its last 2 of 14 frames.
                anims[a] = n == 108 ? new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1} : new int[] {0, 0, 1, 1};
            }
        } else {
            img = new BufferedImage(16 * 12, 24, BufferedImage.TYPE_INT_RGB);
            cells = new int[12][];
            for (int i = 0; i < 12; i++) {
                int x = i * 16, face = i / 3, v = i % 3;
                fill(img, x, 0, 16, 24, 0x202020);
                fill(img, x + 1, 1, 14, 22, v == 2 ? light(c) : c);
                if (v == 1) {
                    fill(img, x + 1, 16, 14, 7, dark(c));
                }
                // The marker's (x, y) for facing f is at m[f * 2].
                int[] m = {1, 8, 6, 17, 11, 8, 6, 1}; // facing marker: left, down, right, up
                fill(img, x + m[face * 2], m[face * 2 + 1], 4, 5, 0x101010);
                cells[i] = new int[] {x, 0, 16, 24, -8, -24};
            }
            for (int a = 0; a < 18; a++) {
                // The 18 animations cover facings mod 4, so a 12..17 reuse facings 0 and 1. b is
                // the facing's first cell: a 10 gives facing 3, cells 9..11.
                int b = a / 3 % 4 * 3, v = a % 3;
                anims[a] = v == 0 ? new int[] {b, b, b, b} : v == 1 ? new int[] {b, b + 1, b, b + 1}
                        : new int[] {b + 2, b + 2, b + 2, b + 2};
            }
        }
        writeSet(n, img, cells, anims);
    }

    /** Map object types 0 (16x32 pillar/tree, index 0..1) and 1 (16x16 rock/crate, 2..3). */
    static void objectTypes() throws IOException {
        BufferedImage a = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        fill(a, 0, 0, 16, 32, 0x1e5a1e);
        fill(a, 4, 20, 8, 12, 0x5a3a1a);
        fill(a, 16, 0, 16, 32, 0x909090);
        int[][] anims = {{0}, {1}};
        // dy -24 on a 32 px cell leaves 8 px below the anchor. Both types share the one-cell
        // animations.
        writeSet(192, a, new int[][] {{0, 0, 16, 32, -8, -24}, {16, 0, 16, 32, -8, -24}}, anims);
        BufferedImage b = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
        fill(b, 0, 0, 16, 16, 0x707070);
        fill(b, 16, 0, 16, 16, 0x9a6a2a);
        writeSet(193, b, new int[][] {{0, 0, 16, 16, -8, -8}, {16, 0, 16, 16, -8, -8}}, anims);
        write(out + "/maps/md.dat", new byte[] {2, 1, 3});
    }

    /** /s/n.dat: image id, cells {short sx, short sy, w, h, dx, dy}, animations of cell lists. */
    static void writeSet(int n, BufferedImage img, int[][] cells, int[][] anims) throws IOException {
        png("/s/i" + n + ".png", img);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Counts and sizes go out as single bytes, so counts wrap past 255 and dx, dy must fit
        // -128..127.
        d.writeByte(n);
        d.writeByte(cells.length);
        for (int[] c : cells) {
            d.writeShort(c[0]);
            d.writeShort(c[1]);
            d.writeByte(c[2]);
            d.writeByte(c[3]);
            d.writeByte(c[4]);
            d.writeByte(c[5]);
        }
        d.writeByte(anims.length);
        for (int[] a : anims) {
            d.writeByte(a.length);
            for (int i : a) {
                d.writeByte(i);
            }
        }
        write(out + "/s/" + n + ".dat", b.toByteArray());
    }

    /**
     * Map 0 (chapter 0, peaceful, tileset 0) 30x25 and map 20 (chapter 20, fighting, tileset 1)
     * 40x30: wall border, blocked rectangles, path tiles at the gate, objects on blocked tiles.
     * Tiles: 0 floor, 1 wall, 2 water (walls and water blocked), 3 path.
     */
    static void maps() throws IOException {
        int[][] blocked0 = {{5, 4, 5, 3, 1}, {18, 6, 4, 3, 2}, {12, 15, 2, 2, 1}, {22, 17, 3, 2, 1}};
        int[][] path0 = {{27, 11, 2, 3}};
        int[] objs0 = {5, 4, 0, 9, 4, 0, 12, 15, 1, 13, 16, 2, 22, 17, 3, 24, 18, 0x80 | 2};
        writeMap(0, 0, 30, 25, blocked0, path0, objs0);
        int[][] blocked20 = {{5, 10, 7, 1, 1}, {14, 10, 7, 1, 1}, {25, 18, 6, 5, 2}, {30, 5, 2, 2, 1},
                {8, 20, 2, 2, 1}, {16, 24, 1, 3, 1}};
        int[][] path20 = {{1, 14, 2, 3}};
        int[] objs20 = {5, 10, 0, 11, 10, 1, 14, 10, 0, 20, 10, 1, 30, 5, 0, 31, 6, 2, 8, 20, 3, 9, 21, 0x80 | 3,
                16, 24, 0, 16, 26, 1};
        writeMap(20, 1, 40, 30, blocked20, path20, objs20);
    }

    /** Writes /maps/map<id>.dat {ter id, 0, objects} and /maps/ter<id>.dat {tileset, w, h, tiles, attrs}. */
    static void writeMap(int id, int tileset, int w, int h, int[][] blocked, int[][] path, int[] objs)
            throws IOException {
        byte[] t = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                t[y * w + x] = (byte) (x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 1 : 0);
            }
        }
        for (int[] r : blocked) {
            rect(t, w, r[0], r[1], r[2], r[3], r[4]);
        }
        for (int[] r : path) {
            rect(t, w, r[0], r[1], r[2], r[3], 3);
        }
        // Two 4-bit attributes a byte, the even tile in the low nibble. Rounding up keeps the last
        // tile of an odd count; map 0's 750 tiles take 375 bytes.
        byte[] attrs = new byte[(w * h + 1) / 2];
        for (int i = 0; i < w * h; i++) {
            if (t[i] == 1 || t[i] == 2) {
                // Attribute 1 marks blocked tiles: wall (1) and water (2).
                attrs[i / 2] |= i % 2 == 0 ? 1 : 0x10;
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(tileset);
        // Width and height are one byte each, so a map is at most 255 tiles a side.
        b.write(w);
        b.write(h);
        b.write(t);
        b.write(attrs);
        write(out + "/maps/ter" + id + ".dat", b.toByteArray());
        b = new ByteArrayOutputStream();
        b.write(id);
        b.write(0);
        // Objects are (x, y, kind) triples: map 0 has 18 / 3 = 6.
        b.write(objs.length / 3);
        for (int o : objs) {
            b.write(o);
        }
        write(out + "/maps/map" + id + ".dat", b.toByteArray());
    }

    static void rect(byte[] t, int w, int x0, int y0, int rw, int rh, int v) {
        for (int y = y0; y < y0 + rh; y++) {
            for (int x = x0; x < x0 + rw; x++) {
                // Rectangles must lie inside the map; an x past w runs into the next row.
                t[y * w + x] = (byte) v;
            }
        }
    }

    static BufferedImage solid(int w, int h, int c) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        fill(img, 0, 0, w, h, c);
        return img;
    }

    static BufferedImage tiles(int[] colours) {
        BufferedImage img = new BufferedImage(16 * colours.length, 16, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < colours.length; i++) {
            fill(img, i * 16, 0, 16, 16, colours[i]);
        }
        return img;
    }

    /** Digit strip: cells 0..9 and the sign cell 10, glyphs in one colour on transparent. */
    static BufferedImage digits(int cw, int ch, int c, String sign) {
        // ARGB keeps the cells transparent around the glyphs.
        BufferedImage img = new BufferedImage(cw * 11, ch, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(c));
        // Font size ch + 1 with the baseline at ch - 1, so the glyphs nearly fill the cell.
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, ch + 1));
        for (int i = 0; i < 11; i++) {
            String s = i < 10 ? String.valueOf(i) : sign;
            g.drawString(s, i * cw + (cw - g.getFontMetrics().stringWidth(s)) / 2, ch - 1);
        }
        g.dispose();
        return img;
    }

    static void fill(BufferedImage img, int x, int y, int w, int h, int c) {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                // Forces full alpha, since c carries RGB only.
                img.setRGB(i, j, 0xff000000 | c);
            }
        }
    }

    static int hue(int n) {
        // Steps of the golden ratio's fraction spread the hues for any n. The mask drops alpha.
        return Color.HSBtoRGB(n * 0.618034f % 1f, 0.75f, 0.9f) & 0xffffff;
    }

    static int dark(int c) {
        // Halves each channel, and the mask clears bits shifted across channels: 0x8a5a2a gives
        // 0x452d15.
        return c >> 1 & 0x7f7f7f;
    }

    static int light(int c) {
        // Half plus 0x80 for each channel: 0x8a5a2a gives 0xc5ad95.
        return (c >> 1 & 0x7f7f7f) + 0x808080;
    }

    static void png(String name, BufferedImage img) throws IOException {
        File f = new File(out + name);
        // Creates /i, /s or /maps as needed.
        f.getParentFile().mkdirs();
        ImageIO.write(img, "png", f);
    }

    static void write(String name, byte[] data) throws IOException {
        File f = new File(name);
        f.getParentFile().mkdirs();
        FileOutputStream o = new FileOutputStream(f);
        o.write(data);
        o.close();
    }
}
