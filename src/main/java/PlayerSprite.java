import javax.microedition.lcdui.Graphics;

/**
 * {@link Actor} subclass for a companion that follows the player.
 * <p>
 * While far from the player it walks toward the player's position; when close
 * it stands and faces the player via {@link #facePlayer()}. It is only drawn
 * and updated while {@link #selected} is set.
 * </p>
 */
public final class PlayerSprite extends Actor {

    // -----------------------------------------------------------------------
    // Fields
    // -----------------------------------------------------------------------

    /** Whether the companion is currently shown and following the player. */
    public boolean selected;

    /** Whether {@link #setActive(boolean)} may change {@link #selected}. */
    public boolean enabled;

    /**
     * Distance to the player at which the companion starts walking:
     * 150 while standing, 50 while walking.
     */
    int followDistance;

    /**
     * Ticks spent standing before state 22 is entered.
     */
    int idleTicks;

    // -----------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------

    /**
     * Sets the sprite's type and puts it into the standing state.
     *
     * @param type  sprite type code
     */
    public PlayerSprite(int type) {
        followDistance = 150;
        spriteSet = type;
        halfWidth   = 7;
        resetStepSize();
        state    = 7;
        resetAnimation();
    }

    /** Default constructor. */
    public PlayerSprite() {
        followDistance = 150;
    }

    /** Puts the sprite into state 0. */
    public final void resetState() {
        state = 0;
    }

    // -----------------------------------------------------------------------
    // Configuration
    // -----------------------------------------------------------------------

    /**
     * Shows or hides the companion and places it just below the player.
     * Does nothing unless {@link #enabled} is set.
     *
     * @param active new value of {@link #selected}
     */
    public final void setActive(boolean active) {
        if (!enabled) {
            return;
        }
        selected = active;
        x      = GameMain.player.x;
        // The companion is placed at the player's x and 12 px lower than the player.
        y      = GameMain.player.y + 12;
    }

    /** Returns this sprite's Y coordinate. */
    public final int getBottom() {
        return y;
    }

    /** Returns {@code halfWidth}, or 0 while the sprite is in state 0. */
    public final int getDirection() {
        if (state == 0) {
            return 0;
        }
        return halfWidth;
    }

    /** Rounds {@link #animation} down to a multiple of {@link #stepSize}. */
    protected final void resetAnimation() {
        // Integer division truncates toward zero. For example, with stepSize 3, animation 8
        // becomes 6.
        animation = animation / stepSize * stepSize;
    }

    /**
     * Turns this sprite to face the primary player's current position.
     * <p>Picks one of four cardinal directions based on the signed delta and selects
     * the matching animation frame; when the player is very close, the player's
     * facing selects the frame instead.</p>
     */
    private void facePlayer() {
        int playerX = GameMain.player.x;
        int playerY = GameMain.player.y;

        int dx = playerX - x;
        if (dx >= 6) {
            direction = 2;                // player to the right
        } else if (dx > -6 && dx < 6) {
            int dy = playerY - y;
            if (dy > 6) {
                direction = 1;            // player below
            } else if (dy < -6) {
                direction = 3;            // player above
            } else {
                // Player is very close on both axes: use the player's facing.
                playAnimation(stepSize * GameMain.player.getFacing());
                return;
            }
        } else {
            direction = 0;                // player to the left
        }

        // Apply the chosen direction.
        playAnimation(direction * stepSize);
    }

    // -----------------------------------------------------------------------
    // Actor lifecycle callbacks
    // -----------------------------------------------------------------------

    @Override
    protected final void onHit(int damage) {
    }

    @Override
    public final void onDeath(int damage) {
    }

    @Override
    protected final int clampMove(int dist, int dir) {
        // In state 0 the move is not limited.
        if (state == 0) {
            return dist;
        }
        // Check each other actor for overlap.
        for (int i = 0; i < GameMain.actorCount; i++) {
            if (GameMain.actors[i] != this) {
                dist = Math.min(dist, overlapRange(dist, dir,
                        GameMain.actors[i].x, GameMain.actors[i].y,
                        GameMain.actors[i].halfWidth));
                // Once blocked below 1 px, the move stops without checking the remaining actors.
                if (dist < 1) {
                    return 0;
                }
            }
        }
        return dist;
    }

    @Override
    protected final void onStep(int moved) {
    }

    // -----------------------------------------------------------------------
    // Movement update
    // -----------------------------------------------------------------------

    /**
     * Per-tick movement update: walk toward the player or stand facing them.
     *
     * @return {@code true} if this sprite moved this tick
     */
    public final boolean updateMovement() {
        // Inactive? Do nothing.
        if (!selected) {
            animation = 0;
            return false;
        }

        // After more than 15 standing ticks, switch to state 22.
        if (idleTicks > 15) {
            idleTicks = 0;
            state = 22;
            // The +2 selects a variant of the facing frame. State 22 ends only once landed becomes
            // true.
            playAnimation(direction * stepSize + 2);
            return false;
        }

        // Count standing ticks (only when not in trial mode).
        if (!GameMain.trialMode && state == 7) {
            idleTicks++;
        }

        // In state 22: wait until landed, then return to standing.
        if (state == 22) {
            if (landed) {
                state = 7;
                resetAnimation();
            }
            return false;
        }

        // Set the movement target position.
        int targetX = x;
        int targetY = y;

        // The trigger distance is 150 while standing and 50 while walking. This gap stops the
        // companion flickering between states at the boundary.
        if (ByteUtil.distance(x, y, GameMain.player.x, GameMain.player.y) >= followDistance) {
            // Far enough behind — target the primary player's position.
            targetX    = GameMain.player.x;
            targetY    = GameMain.player.y;
            followDistance = 50;
            state      = 0;
        } else {
            // Close enough: switch to standing.
            followDistance = 150;
            state      = 7;
            resetAnimation();
        }

        if (state == 0) {
            // Walking moves along one axis per tick, with horizontal movement taking priority over
            // vertical.
            return moveTowardTarget(targetX, targetY, 1);
        }
        facePlayer();
        return false;
    }

    /** Steps {@code x}/{@code y} by {@link #moveSpeed} toward a target along one axis. */
    private boolean moveTowardTarget(int toX, int toY, int variant) {
        int moveX = 0;
        int moveY = 0;

        int dx = toX - x;
        int dy = toY - y;

        if (dx > 6) {
            direction = 2;
        } else if (dx < -6) {
            direction = 0;
        } else if (dy < -6 && dy > 6) {
            direction = -1;               // never true: dy cannot be both
        } else if (dy > 6) {
            direction = 1;
        } else {
            // Once dx and dy are both within ±6, the companion faces up and steps up anyway.
            direction = 3;
        }

        playAnimation(direction * stepSize + variant);

        switch (direction) {
            case 0:  moveX = -moveSpeed; moveY = 0;          break; // Left
            case 1:  moveY = moveSpeed;  moveX = 0;          break; // Down
            case 2:  moveX = moveSpeed;  moveY = 0;          break; // Right
            case 3:  moveY = -moveSpeed; moveX = 0;          break; // Up
            default: moveX = 0;         moveY = 0;           break;
        }

        x        += moveX;
        y        += moveY;
        // Moved this tick.
        return true;
    }

    // -----------------------------------------------------------------------
    // Rendering
    // -----------------------------------------------------------------------

    /**
     * Draws this sprite while it is selected. On chapters 71, 70 and 85 it is never drawn.
     *
     * @param g graphics context
     * @param camX camera X
     * @param camY camera Y
     */
    public final void drawSprite(Graphics g, int camX, int camY) {
        if (GameMain.chapter == 71 || GameMain.chapter == 70 || GameMain.chapter == 85) {
            return;
        }
        if (!selected) {
            return;
        }
        super.drawSprite(g, camX, camY);
    }

    /** Returns the base sprite height plus 26 pixels. */
    public final int getHeight() {
        return 26 + super.getHeight();
    }

    @Override
    protected final int getBaseSize() {
        return 4;
    }

    // -----------------------------------------------------------------------
    // Save / Load
    // -----------------------------------------------------------------------

    /**
     * Serialises all sprite fields to {@code data} starting at {@code offset}.
     *
     * @param data   output byte array
     * @param offset starting write position
     * @return next write position
     */
    public final int saveState(byte[] data, int offset) {
        // The leading 4 is written as a type tag, and loadState does not read it back. The caller
        // must skip it before calling loadState.
        data[offset++] = 4;
        System.out.println(new StringBuffer().append(x).append(" ").append(y).append(" ").toString());
        data[offset++] = (byte) animation;
        data[offset++] = (byte) (landed ? 1 : 0);
        data[offset++] = (byte) spriteSet;
        data[offset++] = (byte) direction;
        data[offset++] = (byte) (animFrame >> 24);
        data[offset++] = (byte) (animFrame >> 16);
        data[offset++] = (byte) (animFrame >> 8);
        data[offset++] = (byte) animFrame;
        data[offset++] = (byte) halfWidth;
        data[offset++] = (byte) moveSpeed;
        data[offset++] = (byte) state;
        // Coordinates are stored as 16-bit big-endian values, so positions outside the short range
        // do not survive saving and loading.
        data[offset++] = (byte) (x >> 8);
        data[offset++] = (byte) x;
        data[offset++] = (byte) (y >> 8);
        data[offset++] = (byte) y;
        data[offset++] = (byte) (selected ? 1 : 0);
        data[offset++] = (byte) (enabled ? 1 : 0);
        return offset;
    }

    /**
     * Deserialises all sprite fields from {@code data} starting at {@code offset}.
     *
     * @param data   input byte array
     * @param offset starting read position
     * @return next read position
     */
    public final int loadState(byte[] data, int offset) {
        animation = data[offset++];
        landed = data[offset++] != 0;
        spriteSet = data[offset++] & 0xFF;
        direction = data[offset++];
        animFrame = ByteUtil.readInt(data, offset);
        offset += 4;
        halfWidth = data[offset++] & 0xFF;
        moveSpeed = data[offset++];
        state = data[offset++];
        x         = ByteUtil.readShort(data, offset);
        offset += 2;
        y         = ByteUtil.readShort(data, offset);
        offset += 2;
        selected  = data[offset++] == 1;
        enabled  = data[offset++] == 1;
        // stepSize is not saved, so it is restored to 3 here.
        resetStepSize();
        return offset;
    }

    /** Sets the stepSize field to 3. */
    private void resetStepSize() {
        stepSize = 3;
    }
}
