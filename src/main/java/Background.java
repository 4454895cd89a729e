import javax.microedition.lcdui.Graphics;

/**
 * The stage's background layer (stage byte backgroundId), drawn over the tiles and behind the
 * map objects: eight patches (mist, shadows of clouds) drifting slowly across the view at half the
 * scroll speed, in the colour the id picks.
 */
public class Background {
    static final int COLORS[] = { 0, 0xd8e0e8, 0x405060, 0x60a040, 0xc0a070 };
    static int id, tick;

    public static void init(int backgroundId) {
        id = backgroundId;
        tick = 0;
    }

    public static void reset() {
        id = 0;
    }

    public static void update() {
        tick++;
    }

    public static void draw(Graphics g, int viewX, int viewY) {
        if (id <= 0) {
            return;
        }
        g.setClip(0, 0, 320, 211);
        // The modulo keeps any positive id inside the colour table.
        g.setColor(COLORS[id % COLORS.length]);
        for (int i = 0; i < 8; i++) {
            // The double modulo keeps 0..399 when the scroll term goes negative. The -40 lets a
            // patch enter past the left edge. Drift is 1 px every 4 frames.
            int px = ((i * 97 + tick / 4 - viewX / 2) % 400 + 400) % 400 - 40;
            int py = ((i * 61 - viewY / 2) % 260 + 260) % 260 - 20;
            g.fillArc(px, py, 36 + i % 3 * 12, 10 + i % 2 * 6, 0, 360);
        }
    }
}
