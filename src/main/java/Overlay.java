import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawn over the scene: the stage's ambient tint (stage byte ambientId: 1 dusk, 2 night, 3 fog,
 * 4 cave) as a half-transparent layer, and the mode set by configure: mode 1 = a pulsing glow
 * around the hero in the colour of companion value (Hero.summonCompanion); mode 0, value -1 = none.
 * The mode and value are saved with the progress.
 */
public class Overlay {
    /**
     * ARGB values with alpha in the high byte, indexed by ambientId. Entry 0 is unused because
     * ambient 0 draws nothing.
     */
    static final int TINTS[] = { 0, 0x60ff8020, 0x80102050, 0x70c0c8d0, 0x90000000 };
    static final int GLOWS[] = { 0xffe060, 0x60c0ff, 0xff6060, 0x80ff80 };
    static int ambient, mode, value = -1, tick;
    static Image layer;

    public static void init(int ambientId) {
        ambient = ambientId;
        layer = null;
    }

    public static void reset() {
        ambient = 0;
        layer = null;
    }

    public static void update() {
        tick++;
    }

    public static void clear() {
        layer = null;
        tick = 0;
    }

    public static void configure(int m, int v) {
        mode = m;
        value = v;
    }

    public static int getMode() {
        return mode;
    }

    public static int getValue() {
        return value;
    }

    public static void draw(Graphics g, int viewX, int viewY) {
        g.setClip(0, 0, 320, 211);
        if (ambient > 0) {
            if (layer == null) {
                // One 320x16 strip is built once per stage and drawn 14 times (y 0..208) under a
                // 211 px clip, instead of a full-screen image.
                int rgb[] = new int[320 * 16];
                for (int i = 0; i < rgb.length; i++) {
                    // % keeps unknown ids in range; ambient 5 wraps to the empty entry 0.
                    rgb[i] = TINTS[ambient % TINTS.length];
                }
                layer = Image.createRGBImage(rgb, 320, 16, true);
            }
            for (int y = 0; y < 211; y += 16) {
                g.drawImage(layer, 0, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        Hero p = GameMain.player;
        if (mode == 1 && value >= 0 && p != null) {
            // The radius pulses 20..35 px over 16 frames; the inner ring has half of it. Both
            // rings are centred 12 px above the hero's foot point.
            int r = 20 + tick % 16;
            // % 4 wraps companion values beyond the four colours.
            g.setColor(GLOWS[value % 4]);
            g.drawArc(p.x - viewX - r, p.y - viewY - 12 - r, r * 2, r * 2, 0, 360);
            g.drawArc(p.x - viewX - r / 2, p.y - viewY - 12 - r / 2, r, r, 0, 360);
        }
    }
}
