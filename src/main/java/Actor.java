import javax.microedition.lcdui.Graphics;

/**
 * Base of everything that stands on the map: Hero, Monster, Prop, Chest and
 * PlayerSprite. Holds the position (x, y = foot point), the facing, the state,
 * the current animation of its sprite set and the stats; walks a scripted
 * path (moveTo) or lets the kind move itself (updateMovement), stopped by
 * blocked tiles, the map's edges and other actors.
 */
public abstract class Actor {

    /** Foot point on the map, in pixels. */
    public int x, y;
    /** 0 free; 1 walking to a moveTo goal; each kind adds its own; 50 and up off the scene. */
    public int state;
    /** Frames left of the moveTo walk; -1 while not moving. */
    public int movingState = -1;
    /** Facing: 0 left, 1 down, 2 right, 3 up. */
    public int direction;
    /** False: no longer a body; others are not blocked by it and facing() skips it. */
    public boolean visible = true;
    /** Sprite set (0..191). */
    public int spriteSet;
    /** Current animation of the sprite set. */
    public int animation;
    /** Frame counter of the current animation (+1 each update). */
    public int animFrame;
    /** Animations per direction: direction * stepSize + variant. */
    public int stepSize = 3;
    /** True once the current animation has shown its last cell. */
    public boolean landed;
    /** Pixels per frame. */
    public int moveSpeed = 2;
    /** Half width of the body, for blocking between actors. */
    public int halfWidth = 6;
    /** Stats; their meaning is the kind's. */
    public int[] stats = new int[16];
    /** Goal of moveTo. */
    public int goalX, goalY;

    /** 1 Hero, 2 Monster, 3 Prop, 4 PlayerSprite (which keeps this default), 5 Chest. */
    public int kind() {
        return 4;
    }

    /** The kind's own movement each frame; true when it moved. */
    public boolean updateMovement() {
        return false;
    }

    /** One frame: the moveTo walk or the kind's movement, then the animation steps. */
    public void update() {
        // A negative movingState means no scripted walk, so the kind moves itself.
        if (movingState < 0) {
            updateMovement();
        } else if (movingState == 0 || x == goalX && y == goalY) {
            movingState = -1;
            state = 0;
            playAnimation(direction * stepSize);
        } else {
            movingState--;
            // x is closed first, then y, so the walk is an L. The facing follows the axis still
            // left to cover.
            int d = goalX - x;
            if (d == 0) {
                d = goalY - y;
                direction = d < 0 ? 3 : 1;
            } else {
                direction = d < 0 ? 0 : 2;
            }
            playAnimation(direction * stepSize + 1);
            // The step is capped by the distance left so the goal is never passed: 3 px left at
            // speed 2 gives 2, then 1.
            move(direction, Math.min(Math.abs(d), moveSpeed));
        }
        // This counts on every frame; playAnimation resets it only when the animation changes.
        animFrame++;
    }

    /**
     * Moves up to dist pixels toward dir, as far as the tiles (foot box of half
     * size getBaseSize()) and clampMove allow; calls onStep; returns the pixels moved.
     */
    public int move(int dir, int dist) {
        int dx = dir == 0 ? -1 : dir == 2 ? 1 : 0;
        int dy = dir == 1 ? 1 : dir == 3 ? -1 : 0;
        int s = getBaseSize();
        int n = 0;
        // Checks one pixel step at a time. The foot box spans x-s..x+s-1 and only y-s..y-1, the
        // strip just above the foot point (8 x 4 px for s = 4).
        while (n < dist && !TileMap.isRectBlocked(x + dx * (n + 1) - s, y + dy * (n + 1) - s,
                x + dx * (n + 1) + s - 1, y + dy * (n + 1) - 1)) {
            n++;
        }
        // Actors are checked only when the tiles allow some movement.
        if (n > 0) {
            n = clampMove(n, dir);
        }
        x += dx * n;
        y += dy * n;
        // Called even when nothing moved, so a kind sees that it is blocked.
        onStep(n);
        return n;
    }

    /** Limits a move of dist pixels toward dir by the other live actors; returns what is left. */
    protected int clampMove(int dist, int dir) {
        // Only the first actorCount entries count. The loop stops once nothing is left to move.
        for (int i = 0; i < GameMain.actorCount && dist > 0; i++) {
            Actor a = GameMain.actors[i];
            if (a != this && a.visible) {
                dist = Math.min(dist, overlapRange(dist, dir, a.x, a.y, a.halfWidth));
            }
        }
        return dist;
    }

    /**
     * How far (at most dist) this actor can go toward dir before its body
     * (its halfWidth) touches one of half width size at (ox, oy).
     */
    public int overlapRange(int dist, int dir, int ox, int oy, int size) {
        // Bodies touch when their centres are the sum of the half widths apart.
        int r = halfWidth + size;
        int along = dir == 0 ? x - ox : dir == 2 ? ox - x : dir == 1 ? oy - y : y - oy;
        int side = dir % 2 == 0 ? oy - y : ox - x;
        // An actor level with or behind this one, or off to the side by r or more, does not block.
        // Example: half widths 6 + 6, other 20 px ahead and 3 px aside gives at most 8 px.
        if (along <= 0 || Math.abs(side) >= r) {
            return dist;
        }
        // Bodies that already overlap give 0, never a negative move.
        return Math.max(0, Math.min(dist, along - r));
    }

    /** Starts animation n from its first cell, unless it is already playing. */
    public void playAnimation(int n) {
        // update calls this every frame, so the same n must not restart the animation.
        if (animation != n) {
            animation = n;
            animFrame = 0;
            landed = false;
        }
    }

    /** Draws the current cell at the foot point; sets landed. */
    public void drawSprite(Graphics g, int camX, int camY) {
        // landed changes only when drawn, so an actor that is not drawn keeps its old value.
        landed = SpriteDraw.drawAnimation(g, spriteSet, animation, animFrame, x - camX, y - camY, 0);
    }

    /** The y to sort by when drawing. */
    public int getBottom() {
        return y;
    }

    /** The key GameMain.sortActors orders by. */
    public int depth() {
        return getBottom();
    }

    /** Height of the figure above its foot point. */
    public int getHeight() {
        return getBaseSize();
    }

    /** Half size of the foot box that tiles block. */
    protected int getBaseSize() {
        return 4;
    }

    public int getState() {
        return state;
    }

    public void setPosition(int px, int py) {
        x = px;
        y = py;
    }

    /** Placement by the script (ops 4, 11, 26): enters state action, faces dir. */
    public void setAction(int action, int dir) {
        state = action;
        // & 3 keeps the facing in 0..3 for any script value, for example 5 becomes 1.
        direction = dir & 3;
        playAnimation(direction * stepSize);
    }

    /** Walks to (px, py) (op 33): state 1 until there, then 0. */
    public void moveTo(int px, int py) {
        goalX = px;
        goalY = py;
        state = 1;
        // Frame budget is the Manhattan distance / moveSpeed plus 30 spare frames: 40 px + 20 px
        // at speed 2 gives 60. moveSpeed must be above 0.
        movingState = (Math.abs(px - x) + Math.abs(py - y)) / moveSpeed + 30;
    }

    /** Whether the foot point is on tile (tx, ty). */
    public boolean isAt(int tx, int ty) {
        // Tiles are 16 px. Division truncates toward zero, so x from -15 to 15 both give tile 0.
        return x / 16 == tx && y / 16 == ty;
    }

    /** The player is within 40 px. */
    public boolean isInRange() {
        return ByteUtil.distance(x, y, GameMain.player.x, GameMain.player.y) < 40;
    }

    /** The player's body touches this one. */
    public boolean isColliding() {
        int r = halfWidth + GameMain.player.halfWidth;
        // A square test: each axis within r, not a round distance.
        return Math.abs(GameMain.player.x - x) <= r && Math.abs(GameMain.player.y - y) <= r;
    }

    /** The player faces this actor within 32 px. */
    public boolean isFacingPlayer() {
        return GameMain.player.faces(this, 32);
    }

    /** The player faces this actor within 24 px, and it is the first such actor. */
    public boolean isTalkedTo() {
        return GameMain.player.facing(24) == this;
    }

    /** Whether a stands in front of this actor, at most reach px beyond the bodies' touch. */
    public boolean faces(Actor a, int reach) {
        int along = direction == 0 ? x - a.x : direction == 2 ? a.x - x : direction == 1 ? a.y - y : y - a.y;
        int side = direction % 2 == 0 ? a.y - y : a.x - x;
        // The side tolerance is 4 px wider than the two bodies.
        return along > 0 && along <= reach + halfWidth + a.halfWidth
                && Math.abs(side) < halfWidth + a.halfWidth + 4;
    }

    /** The first live, visible actor in front within reach, or null. */
    public Actor facing(int reach) {
        // Returns the first match in actors order, not the nearest.
        for (int i = 0; i < GameMain.actorCount; i++) {
            Actor a = GameMain.actors[i];
            if (a != this && a.visible && faces(a, reach)) {
                return a;
            }
        }
        return null;
    }

    /** Struck for damage. */
    protected void onHit(int damage) {
    }

    /** Killed by a blow of damage. */
    public void onDeath(int damage) {
    }

    /** After move(): moved pixels this frame (0 when blocked). */
    protected void onStep(int moved) {
    }

    public int getStat(int i) {
        return stats[i];
    }

    public void setStat(int i, int v) {
        stats[i] = v;
    }

    /** Bytes saveState writes, kind byte included. */
    public int saveSize() {
        // Measured by writing into a scratch buffer, so a kind's state must fit in 1024 bytes.
        return saveState(new byte[1024], 0);
    }

    /** Writes the kind byte, then the fields loadState reads; returns the next offset. */
    public int saveState(byte[] d, int o) {
        // loadState starts after this byte and does not read it.
        d[o++] = (byte) kind();
        // Positions and movingState keep 2 bytes and are read back signed: only -32768..32767
        // survive.
        o = put(d, o, x, 2);
        o = put(d, o, y, 2);
        o = put(d, o, goalX, 2);
        o = put(d, o, goalY, 2);
        o = put(d, o, movingState, 2);
        // These bytes are read back signed, so each field must stay within -128..127.
        d[o++] = (byte) state;
        d[o++] = (byte) direction;
        d[o++] = (byte) spriteSet;
        d[o++] = (byte) animation;
        d[o++] = (byte) stepSize;
        d[o++] = (byte) moveSpeed;
        d[o++] = (byte) halfWidth;
        d[o++] = (byte) (visible ? 1 : 0);
        // The count is read back signed, so at most 127 stats are kept.
        d[o++] = (byte) stats.length;
        for (int i = 0; i < stats.length; i++) {
            o = put(d, o, stats[i], 4);
        }
        return o;
    }

    /** Reads what saveState wrote after the kind byte; returns the next offset. */
    public int loadState(byte[] d, int o) {
        // Field order must match saveState exactly; subclasses read their own fields after these.
        x = ByteUtil.readShort(d, o);
        y = ByteUtil.readShort(d, o + 2);
        goalX = ByteUtil.readShort(d, o + 4);
        goalY = ByteUtil.readShort(d, o + 6);
        movingState = ByteUtil.readShort(d, o + 8);
        o += 10;
        state = d[o++];
        direction = d[o++];
        spriteSet = d[o++] & 0xff;
        animation = d[o++];
        stepSize = d[o++];
        moveSpeed = d[o++];
        halfWidth = d[o++];
        visible = d[o++] != 0;
        // stats is replaced by an array of the saved length.
        stats = new int[d[o++]];
        for (int i = 0; i < stats.length; i++, o += 4) {
            stats[i] = ByteUtil.readInt(d, o);
        }
        return o;
    }

    /** Writes the n low bytes of v big-endian at o; returns o + n. */
    static int put(byte[] d, int o, int v, int n) {
        while (n-- > 0) {
            // Highest byte first: put(d, o, 0x1234, 2) writes 0x12, then 0x34.
            d[o++] = (byte) (v >> n * 8);
        }
        return o;
    }
}
