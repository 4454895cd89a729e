import javax.microedition.lcdui.Graphics;

/**
 * A monster (kind 2). monsterType indexes this stage's section table (GameMain.sectionTable:
 * level, section group, behaviour); the group's 28-byte p.dat header (GameMain.sectionBuffer)
 * gives its sprite set and stats, the group's entries (GameMain.sectionData) its drops.
 * States: 0 free (AI), 1 moveTo walk, 2 following, 7 dying, 11 dead, 50+ off the scene
 * (50 made by op 1 and not yet placed, 52 a boss waiting for the script).
 * Stats: 0 level, 1 HP, 2 attack, 3 defence, 6 experience, 9 max HP.
 */
public class Monster extends Actor {
    /** Set by GameMain each frame of play; cleared when another state runs (cutscenes). */
    public static boolean aiEnabled;
    public int monsterType;
    /** 0 wander and chase the target when near, 1 stand (script only), 2 always chase. */
    int behavior;
    int cooldown, wander, wanderDir, shown, showTimer, followDist, followTime;
    boolean chasing;
    Actor target, followed;

    public Monster(boolean fresh) {
        if (fresh) {
            // A monster made by the script starts off the scene until it is placed; one made for
            // loading keeps state 0 until loadState sets it.
            state = 50;
        }
    }

    public int kind() {
        return 2;
    }

    /** Unsigned byte off of this type's 28-byte header. */
    int h(int off) {
        // Header byte = section group * 28 + off, where the group is the type's second section
        // table entry. For example, group 2 at off 5 reads byte 61. The & 0xff turns bytes
        // 128..255 into positive values.
        return GameMain.sectionBuffer[GameMain.sectionTable[monsterType * 3 + 1] * 28 + off] & 0xff;
    }

    /** Unsigned short at off of the header. */
    int hs(int off) {
        // Big-endian: the high byte comes first, so the bytes 1 and 44 give 300.
        return h(off) << 8 | h(off + 1);
    }

    /** Placement (ops 4, 11, 26): dir = type * 8 + facing; the level comes from the section table. */
    public void setAction(int action, int dir) {
        super.setAction(action, dir);
        // The low 3 bits hold the facing, so dir 19 is type 2 with facing 3.
        monsterType = dir >> 3;
        // The level must be set before initStats, which scales every stat by it.
        stats[0] = GameMain.sectionTable[monsterType * 3];
        initStats();
    }

    /** Sprite set, body, speed, behaviour and stats of the type at level stats[0]. */
    void initStats() {
        int lv = stats[0];
        spriteSet = h(0);
        // A zero width byte keeps the halfWidth the actor already had.
        if (h(1) > 0) {
            halfWidth = h(1);
        }
        // Each stat is a base short plus a per-level byte times the level; a base of 100 with +15
        // at level 3 gives 145. HP starts full.
        stats[9] = stats[1] = hs(2) + h(4) * lv;
        stats[2] = hs(5) + h(7) * lv;
        stats[3] = hs(8) + h(10) * lv;
        stats[6] = hs(11) + h(13) * lv;
        moveSpeed = h(14);
        behavior = GameMain.sectionTable[monsterType * 3 + 2];
    }

    public void update() {
        if (showTimer > 0) {
            showTimer--;
        }
        if (cooldown > 0) {
            cooldown--;
        }
        super.update();
    }

    public boolean updateMovement() {
        if (state >= 50) {
            return false;
        }
        // A max HP of 0 means the stats were never computed for this type, so they are computed
        // before the first AI frame.
        if (stats[9] == 0) {
            initStats();
        }
        if (GameMain.gameState != 1) {
            aiEnabled = false;
        }
        // A dying monster becomes dead (11) only once it has landed; from then on drawSprite stops
        // drawing it.
        if (state == 7 && landed) {
            state = 11;
        }
        if (state == 2) {
            // The && skips the countdown when followTime is 0, so 0 never times out. Otherwise the
            // follow ends when time runs out or when within followDist.
            if (followTime > 0 && --followTime == 0
                    || ByteUtil.distance(x, y, followed.x, followed.y) <= followDist) {
                state = 0;
            } else {
                return chase(followed);
            }
        }
        // Scripted walks, disabled AI and standing monsters only idle here. States 7 and above
        // keep their dying animation untouched.
        if (state != 0 || !aiEnabled || behavior == 1) {
            if (state < 7) {
                playAnimation(direction * stepSize);
            }
            return false;
        }
        // With no target set, which is also the case after a load, the monster goes for the hero.
        Actor t = target == null ? GameMain.player : target;
        int d = ByteUtil.distance(x, y, t.x, t.y);
        // h(15) is the sight range. Once chasing, it keeps chasing out to twice that range, so a
        // target at the edge is not dropped and picked up again each frame.
        if (t.visible && (behavior == 2 || d < h(15) || chasing && d < h(15) * 2)) {
            chasing = true;
            if (chase(t)) {
                return true;
            }
            // h(16) is the reach and h(17) the frames between strikes.
            if (faces(t, h(16))) {
                if (cooldown == 0) {
                    cooldown = h(17);
                    playAnimation(direction * stepSize + 2);
                    // Damage is attack less the target's defence, never below 1: an attack of 8
                    // against a defence of 5 takes 3.
                    t.onHit(Math.max(1, stats[2] - t.getStat(3)));
                } else if (landed) {
                    playAnimation(direction * stepSize);
                }
            }
            return false;
        }
        chasing = false;
        // Every 20 to 60 frames a new wander direction is drawn; a negative pick stands still.
        if (--wander <= 0) {
            wander = ByteUtil.randomRange(20, 60);
            wanderDir = ByteUtil.randomRange(-1, 3);
        }
        if (wanderDir >= 0 && walk(wanderDir)) {
            return true;
        }
        // When standing or blocked, it idles until the timer draws again.
        wanderDir = -1;
        playAnimation(direction * stepSize);
        return false;
    }

    /** Turns toward t and walks at it along the longer axis (the other one if blocked) unless t is within reach. */
    boolean chase(Actor t) {
        int dx = t.x - x, dy = t.y - y;
        // Directions: 0 left, 1 down, 2 right, 3 up. a is the horizontal step and b the vertical
        // one, swapped so that a follows the longer gap.
        int a = dx < 0 ? 0 : 2, b = dy < 0 ? 3 : 1;
        if (Math.abs(dy) > Math.abs(dx)) {
            int c = a;
            a = b;
            b = c;
        }
        direction = a;
        if (faces(t, h(16))) {
            return false;
        }
        // The other axis is tried only if there is a gap on it: with dx -30 and dy 0 it only tries
        // left.
        return walk(a) || (a % 2 == 0 ? dy : dx) != 0 && walk(b);
    }

    boolean walk(int dir) {
        direction = dir;
        playAnimation(dir * stepSize + 1);
        // Succeeds only when the move covered some distance.
        return move(dir, moveSpeed) > 0;
    }

    /** Struck for damage (the attacker has taken stat 3 off): shows it, fills the boss bar, dies at 0 HP. */
    protected void onHit(int damage) {
        // Hits on a dead monster are ignored, so the death rewards are paid only once.
        if (stats[1] <= 0) {
            return;
        }
        shown = damage;
        showTimer = 16;
        chasing = true;
        // Any monster that is struck becomes the one the HUD's boss bar shows.
        GameMain.setActiveBoss(this);
        if ((stats[1] -= damage) <= 0) {
            stats[1] = 0;
            onDeath(damage);
        }
    }

    /** Plays the dying animation (12); experience, money and the section's drops go to the hero. */
    public void onDeath(int damage) {
        state = 7;
        // a scripted walk (op 7) would end in state 0 and undo the death
        movingState = -1;
        // Hidden at once, so chase and lookups that check visible skip it while the dying
        // animation plays.
        visible = false;
        playAnimation(4 * stepSize);
        Hero p = GameMain.player;
        p.addExperience(stats[6]);
        short e[] = GameMain.sectionData[GameMain.sectionTable[monsterType * 3 + 1]];
        // Drop table: e[0] is the count, then {chance %, value, n} triples. An n below 0 pays
        // value as money; otherwise n items come from page value. A chance of 100 is certain,
        // since the roll is 0..99.
        for (int k = 0; k < e[0]; k++) {
            int v = e[k * 3 + 2], n = e[k * 3 + 3];
            if (ByteUtil.randomRange(0, 99) < e[k * 3 + 1]) {
                if (n < 0) {
                    p.money += v;
                    GameMain.queueMessage(-1, v);
                } else {
                    p.addItem(GameMain.pageIndex[v] & 0xff, n);
                    GameMain.queueMessage(v * 2 + 1, n);
                }
            }
        }
    }

    public void drawSprite(Graphics g, int camX, int camY) {
        // While the damage number shows, the sprite skips 2 of every 4 frames (flicker); once dead
        // it is no longer drawn.
        if (state != 11 && (showTimer & 2) == 0) {
            super.drawSprite(g, camX, camY);
        }
        if (showTimer > 0) {
            // The clip is reset because sprite draws leave it narrowed to their last cell.
            g.setClip(0, 0, 320, 240);
            // The number rises 16 px as showTimer counts down from 16.
            GameMain.drawDamage(g, -shown, x - camX, y - camY - 40 + showTimer, false);
        }
    }

    /** Trigger op 7: walks to (tx, ty), at speed when it is above 0. */
    public void moveToward(int speed, int tx, int ty) {
        if (speed > 0) {
            moveSpeed = speed;
        }
        moveTo(tx, ty);
    }

    /** Trigger op 10: walks after a until within dist px, giving up after frames (0 never). */
    public void follow(Actor a, int dist, int frames) {
        followed = a;
        followDist = dist;
        followTime = frames;
        state = 2;
    }

    public void setBehavior(int b) {
        behavior = b;
    }

    /** Trigger op 15: the actor it chases and strikes instead of the hero. */
    public void setTarget(Actor a) {
        target = a;
    }

    public void setSpeed(int speed) {
        moveSpeed = speed;
    }

    /** The in-game menu has closed: drop the chase and wait a second before striking. */
    public void resetAi() {
        chasing = false;
        wander = 0;
        cooldown = 30;
    }

    public int saveState(byte[] d, int o) {
        o = super.saveState(d, o);
        // Both fields are single bytes and loadState reads them signed, so only values 0..127 come
        // back unchanged.
        d[o++] = (byte) monsterType;
        d[o++] = (byte) behavior;
        return o;
    }

    public int loadState(byte[] d, int o) {
        o = super.loadState(d, o);
        monsterType = d[o++];
        behavior = d[o++];
        // the followed actor and the target are not saved: a follow ends, the target is the hero again
        if (state == 2) {
            state = 0;
        }
        return o;
    }
}
