/**
 * Scenery or townsfolk actor placed by script op 5: drawn from sprite set
 * spriteIndex, animation variant of its facing; in a nonzero mode (op 37) it
 * turns to face the player who comes near (the peaceful stage's talker).
 */
public class Prop extends Actor {

    public int variant, spriteIndex, mode;

    /** fresh: made by the script; false: filled by loadState. */
    public Prop(boolean fresh) {
    }

    public int kind() {
        return 3;
    }

    public boolean updateMovement() {
        // Only an idle prop with a nonzero mode and the player in range turns. It faces along the
        // larger gap, and ties face vertically.
        if (mode != 0 && state == 0 && isInRange()) {
            int dx = GameMain.player.x - x;
            int dy = GameMain.player.y - y;
            if (Math.abs(dx) > Math.abs(dy)) {
                direction = dx < 0 ? 0 : 2;
            } else {
                direction = dy < 0 ? 3 : 1;
            }
        }
        // & 0xff undoes the sign that loadState's byte read puts on sets 128..191.
        spriteSet = spriteIndex & 0xff;
        playAnimation(direction * stepSize + variant);
        return false;
    }

    public int saveState(byte[] d, int o) {
        o = super.saveState(d, o);
        d[o++] = (byte) variant;
        d[o++] = (byte) spriteIndex;
        d[o++] = (byte) mode;
        return o;
    }

    public int loadState(byte[] d, int o) {
        o = super.loadState(d, o);
        variant = d[o++];
        spriteIndex = d[o++];
        mode = d[o++];
        return o;
    }
}
