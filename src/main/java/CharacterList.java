import javax.microedition.lcdui.Graphics;

/**
 * Moving effects of the stage's effect set (animations of one sprite set), spawned by the trigger
 * script: they fly from a point toward another, play their animation, hit the hero when they
 * carry damage, and end. list holds every slot, kept sorted by getBaseY for TileMap.drawObjects;
 * a free slot sorts last and draws nothing.
 */
public class CharacterList {
    public static CharacterList list[];
    static int set;

    /** -2 free, -1 spawned, else the id of op 28 (removed by op 27). */
    int id = -2;
    int anim, frame, life, damage, x, y, tx, ty, speed;
    boolean landed, flip;

    public static void init(int effectSet) {
        set = effectSet;
        list = new CharacterList[8];
        for (int i = 0; i < 8; i++) {
            list[i] = new CharacterList();
        }
    }

    public static void reset() {
        list = null;
    }

    /** Moves and ends the entries, hits the hero, then re-sorts the list by base y. */
    public static void update() {
        // Nothing runs before init or after reset.
        if (list == null) {
            return;
        }
        for (int i = 0; i < 8; i++) {
            CharacterList c = list[i];
            if (c.id == -2) {
                continue;
            }
            c.frame++;
            // Moves speed px a frame along the line. Integer division falls short, so the entry is
            // snapped onto the target on the last step. From (0,0) to (30,40) at speed 4 it moves
            // (2,3) a frame.
            int dx = c.tx - c.x, dy = c.ty - c.y, d = ByteUtil.distance(c.x, c.y, c.tx, c.ty);
            if (d > 0) {
                int s = Math.min(c.speed, d);
                c.x += dx * s / d;
                c.y += dy * s / d;
                if (s == d) {
                    c.x = c.tx;
                    c.y = c.ty;
                }
            } else if (c.life > 0) {
                c.life--;
            } else if (c.id == -1 && c.landed) {
                c.id = -2;
            }
            Hero p = GameMain.player;
            // A square touch test with an 8 px margin, also during flight. The entry ends on its
            // first hit, so it deals damage once.
            if (c.damage > 0 && p != null && p.visible && Math.abs(p.x - c.x) <= p.halfWidth + 8
                    && Math.abs(p.y - c.y) <= p.halfWidth + 8) {
                p.onHit(c.damage);
                c.id = -2;
            }
        }
        // Insertion sort each update; free slots (99999) go last, so draw order follows y.
        for (int i = 1; i < 8; i++) {
            CharacterList c = list[i];
            int j;
            for (j = i; j > 0 && list[j - 1].getBaseY() > c.getBaseY(); j--) {
                list[j] = list[j - 1];
            }
            list[j] = c;
        }
    }

    static CharacterList free() {
        for (int i = 0; list != null && i < 8; i++) {
            if (list[i].id == -2) {
                // A reused slot starts its animation from the first cell.
                list[i].frame = 0;
                list[i].landed = false;
                return list[i];
            }
        }
        return null;
    }

    /** Trigger op 28: a lasting, harmless entry with animation anim on tile (tx, ty). */
    public static void add(int id, int anim, int tileX, int tileY) {
        CharacterList c = free();
        if (c != null) {
            // Start equals target with life 0 and damage 0, so it neither flies nor hurts.
            c.set(id, anim, 0, 0, tileX * 16 + 8, tileY * 16 + 8, tileX * 16 + 8, tileY * 16 + 8, 0);
        }
    }

    /** Trigger op 27: ends the entries op 28 added with this id. */
    public static void remove(int id) {
        for (int i = 0; list != null && i < 8; i++) {
            if (list[i].id == id) {
                list[i].id = -2;
            }
        }
    }

    /**
     * Trigger op 11: animation anim at (x, y); it ends once life frames have passed and the
     * animation has run through; damage above 0 hits the hero on touch. False when no slot is free.
     */
    public static boolean spawnAt(int anim, int life, int damage, int x, int y) {
        return spawnBetween(anim, life, damage, x, y, x, y, 0);
    }

    /** Trigger ops 12, 26: as spawnAt, but flies from (x1, y1) to (x2, y2) at speed px a frame first. */
    public static boolean spawnBetween(int anim, int life, int damage, int x1, int y1, int x2, int y2, int speed) {
        CharacterList c = free();
        if (c == null) {
            return false;
        }
        // A speed of 0 or less becomes 4 px a frame.
        c.set(-1, anim, life, damage, x1, y1, x2, y2, speed > 0 ? speed : 4);
        return true;
    }

    void set(int i, int a, int l, int dmg, int x1, int y1, int x2, int y2, int s) {
        id = i;
        anim = a;
        life = l;
        damage = dmg;
        x = x1;
        y = y1;
        tx = x2;
        ty = y2;
        speed = s;
        // Mirrored when flying leftward.
        flip = x2 < x1;
    }

    public int getBaseY() {
        return id == -2 ? 99999 : y;
    }

    public void draw(Graphics g, int viewX, int viewY) {
        if (id != -2) {
            landed = SpriteDraw.drawAnimation(g, set, anim, frame, x - viewX, y - viewY, flip ? 1 : 0);
        }
    }

    /** 8 slots of 16 bytes. */
    public static int stateSize() {
        // 4 single bytes plus 6 two-byte fields per slot, as writeState writes them.
        return list == null ? 0 : 8 * 16;
    }

    public static void writeState(int o, byte[] d) {
        for (int i = 0; list != null && i < 8; i++) {
            CharacterList c = list[i];
            // id, life and speed are read back signed (-128..127, so -2 and -1 survive); anim is
            // read back unsigned (0..255).
            d[o++] = (byte) c.id;
            d[o++] = (byte) c.anim;
            d[o++] = (byte) c.life;
            d[o++] = (byte) c.speed;
            o = Actor.put(d, o, c.damage, 2);
            o = Actor.put(d, o, c.x, 2);
            o = Actor.put(d, o, c.y, 2);
            o = Actor.put(d, o, c.tx, 2);
            o = Actor.put(d, o, c.ty, 2);
            o = Actor.put(d, o, c.frame, 2);
        }
    }

    public static void readState(int o, byte[] d) {
        for (int i = 0; list != null && i < 8; i++, o += 16) {
            // flip is not saved; set() recomputes it from the current position and the target.
            // landed is not restored.
            list[i].set(d[o], d[o + 1] & 0xff, d[o + 2], ByteUtil.readShort(d, o + 4), ByteUtil.readShort(d, o + 6),
                    ByteUtil.readShort(d, o + 8), ByteUtil.readShort(d, o + 10), ByteUtil.readShort(d, o + 12), d[o + 3]);
            list[i].frame = ByteUtil.readShort(d, o + 14);
        }
    }
}
