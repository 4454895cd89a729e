import javax.microedition.lcdui.Graphics;

/**
 * Trigger area of script op 9: a rectangle in map pixels, triggered while
 * the player's foot point is inside (trigger op 31). target packs the tile
 * the camera pans to (op 45: high byte y, low byte x); b1 > 0 draws map
 * object type b1 - 1, frame b2, flip b3 at the centre.
 */
public class Zone {

    int x, y, w, h, target, b1, b2, b3;
    boolean triggered;

    public Zone(int x, int y, int w, int h, int target, boolean triggered, int b1, int b2, int b3) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.target = target;
        this.triggered = triggered;
        this.b1 = b1;
        this.b2 = b2;
        this.b3 = b3;
    }

    public void update() {
        triggered = ByteUtil.inRect(GameMain.player.x, GameMain.player.y, x, y, w, h);
    }

    public boolean isTriggered() {
        return triggered;
    }

    public int targetX() {
        return (target & 0xff) * 16 + 8;
    }

    public int targetY() {
        return (target >> 8 & 0xff) * 16 + 8;
    }

    public void draw(Graphics g, int camX, int camY) {
        if (b1 > 0) {
            SpriteDraw.drawSprite(g, b1 - 1, b2, FrameClock.frame, x + w / 2 - camX, y + h / 2 - camY, b3);
        }
    }

    /** Writes the 14 bytes GameMain.restoreScene reads; returns the next offset. */
    public int saveState(byte[] d, int o) {
        o = Actor.put(d, o, x, 2);
        o = Actor.put(d, o, y, 2);
        o = Actor.put(d, o, w, 2);
        o = Actor.put(d, o, h, 2);
        o = Actor.put(d, o, target, 2);
        d[o++] = (byte) (triggered ? 1 : 0);
        d[o++] = (byte) b1;
        d[o++] = (byte) b2;
        d[o++] = (byte) b3;
        return o;
    }
}
