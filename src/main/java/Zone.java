import javax.microedition.lcdui.Graphics;

/**
 * Trigger area of script op 9: a rectangle in map pixels, triggered while
 * the player's foot point is inside (trigger op 31). target packs the tile
 * the camera pans to (op 45: high byte y, low byte x); objectType > 0 draws map
 * object type objectType - 1, frame objectFrame, flip objectFlip at the centre.
 */
public class Zone {

    int x, y, w, h, target, objectType, objectFrame, objectFlip;
    boolean triggered;

    public Zone(int x, int y, int w, int h, int target, boolean triggered, int objectType,
            int objectFrame, int objectFlip) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.target = target;
        this.triggered = triggered;
        this.objectType = objectType;
        this.objectFrame = objectFrame;
        this.objectFlip = objectFlip;
    }

    public void update() {
        // Recomputed on every update, so it holds only while the foot point is inside and clears
        // on leaving.
        triggered = ByteUtil.inRect(GameMain.player.x, GameMain.player.y, x, y, w, h);
    }

    public boolean isTriggered() {
        return triggered;
    }

    public int targetX() {
        // Tile centre: tile 5 gives 5 * 16 + 8 = 88. A target of 0x0C05 points at (88, 200).
        return (target & 0xff) * 16 + 8;
    }

    public int targetY() {
        return (target >> 8 & 0xff) * 16 + 8;
    }

    public void draw(Graphics g, int camX, int camY) {
        if (objectType > 0) {
            // Drawn at the rectangle's centre and animated by the global frame count.
            SpriteDraw.drawSprite(g, objectType - 1, objectFrame, FrameClock.frame,
                    x + w / 2 - camX, y + h / 2 - camY, objectFlip);
        }
    }

    /** Writes the 14 bytes GameMain.restoreScene reads; returns the next offset. */
    public int saveState(byte[] d, int o) {
        // Five 2-byte fields then four bytes make the 14; the order must match what restoreScene
        // reads.
        o = Actor.put(d, o, x, 2);
        o = Actor.put(d, o, y, 2);
        o = Actor.put(d, o, w, 2);
        o = Actor.put(d, o, h, 2);
        o = Actor.put(d, o, target, 2);
        d[o++] = (byte) (triggered ? 1 : 0);
        d[o++] = (byte) objectType;
        d[o++] = (byte) objectFrame;
        d[o++] = (byte) objectFlip;
        return o;
    }
}
