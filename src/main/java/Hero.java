import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The player (GameMain.player, kind 1): walks by inputDirection, attacks the monsters in front,
 * talks, holds money, the bag (itemIds/itemCounts), the six equipment slots, the skills of the
 * type-5 item and the companion levels; dies at HP 0 into the revive prompt (gameState 3).
 * Stats: 0 level, 1 HP, 2 attack, 3 defence, 6 experience, 7 attack bonus, 9 max HP, 13 MP,
 * 14 max MP, 15 progress (op 47).
 */
public class Hero extends Actor {
    /** Sprite sets of body, weapon and two optional ones (255 empty); saved by GameMain. */
    public static int[] equipment = { 60, 62, 255, 255 };
    /** Op 42 tests it; setProgress (op 47) sets it. */
    public static boolean questFlag;

    public int money;
    public byte[] itemIds = new byte[36];
    public short[] itemCounts = new short[36];
    public int itemTypeCount;
    /** Item id + 1 per slot (item types 3..8), 0 empty. */
    public byte[] equipSlots = new byte[6];
    public int skillCount;
    public byte[] skillIds = new byte[16];
    byte[] companionLevels = new byte[4];

    /** Walking direction from the keys (0 left, 1 down, 2 right, 3 up), -1 none. */
    public int inputDirection = -1;
    public int attackTimer, attackCooldown, hitTimer, actionState;
    /** Frames of halved damage; frames of frost (>= 0 shows TileMap's snow); guard on. */
    public int buffTimer, effectTimer = -1, statusEffect;
    int hpGain, mpGain, gainTimer, hurt, hurtTimer;

    public Hero(boolean fresh) {
        moveSpeed = 3;
        if (fresh) {
            equipment = new int[] { 60, 62, 255, 255 };
            stats[1] = stats[9] = 100;
            stats[2] = 10;
            stats[3] = 5;
            stats[13] = stats[14] = 30;
            money = 100;
            questFlag = false;
        }
    }

    public int kind() {
        return 1;
    }

    /** The facing the companion takes when it stands on the hero. */
    public int getFacing() {
        return direction;
    }

    public int getHeight() {
        return 24;
    }

    public boolean updateMovement() {
        spriteSet = equipment[0];
        if (buffTimer > 0) {
            buffTimer--;
        }
        if (effectTimer >= 0) {
            // The test uses the value before the decrement, so it fires every 10 frames down to 0.
            // For example, 30 strikes at 30, 20, 10 and 0, then stops at -1.
            if (effectTimer-- % 10 == 0) {
                for (int i = 0; i < GameMain.actorCount; i++) {
                    Actor a = GameMain.actors[i];
                    if (a.kind() == 2 && a.visible && a.state < 50
                            && ByteUtil.inRect(a.x, a.y, TileMap.viewX, TileMap.viewY, 320, 211)) {
                        a.onHit(power(a));
                    }
                }
            }
        }
        // The frost from use (stat 18) sets statusValues[0] negative; the guard ends once that
        // value is back at 0 or above.
        if (statusEffect != 0 && GameMain.statusValues[0] >= 0) {
            statusEffect = 0;
        }
        if (hitTimer > 0) {
            hitTimer--;
        }
        if (gainTimer > 0) {
            gainTimer--;
        }
        if (hurtTimer > 0) {
            hurtTimer--;
        }
        if (attackCooldown > 0) {
            attackCooldown--;
        }
        // The swing blocks movement for attackTimer frames (8 from attack). It is then followed by
        // 4 frames of cooldown.
        if (state == 2) {
            if (--attackTimer <= 0) {
                attackTimer = 0;
                state = 0;
                actionState = 0;
                attackCooldown = 4;
            }
            return false;
        }
        if (state != 0) {
            return false;
        }
        if (inputDirection < 0 || GameMain.gameState != 1) {
            playAnimation(direction * stepSize);
            return false;
        }
        direction = inputDirection;
        // Animation index is direction * stepSize plus 0 standing, 1 walking and 2 attacking.
        playAnimation(direction * stepSize + 1);
        return move(direction, moveSpeed) > 0;
    }

    /** Body set always; weapon and optional sets over it while attacking, outside trial mode. */
    public void drawSprite(Graphics g, int camX, int camY) {
        spriteSet = equipment[0];
        // Odd hitTimer values skip drawing, so the hero blinks while hit frames run.
        if (hitTimer % 2 == 1) {
            return;
        }
        super.drawSprite(g, camX, camY);
        if (state == 2 && !GameMain.trialMode) {
            for (int i = 1; i < 4; i++) {
                if (equipment[i] >= 0 && equipment[i] < 255) {
                    SpriteDraw.drawAnimation(g, equipment[i], animation, animFrame, x - camX, y - camY, 0);
                }
            }
        }
    }

    /** Damage taken and HP/MP gains, over the hero (TileMap draws it last). */
    public void drawOverlay(Graphics g, int viewX, int viewY) {
        g.setClip(0, 0, 320, 240);
        if (hurtTimer > 0 && GameMain.damageDigits != null) {
            // The number rises as hurtTimer counts down from 20.
            GameMain.drawDamage(g, -hurt, x - viewX, y - viewY - 40 + hurtTimer, false);
        }
        if (gainTimer > 0) {
            int sy = y - viewY - 50 + gainTimer;
            if (hpGain > 0) {
                GameMain.drawDigits(g, hpGain, x - viewX, sy, 5, 7, GameMain.digitFont,
                        2, Graphics.TOP | Graphics.HCENTER);
                sy -= 9;
            }
            if (mpGain > 0) {
                GameMain.drawDigits(g, mpGain, x - viewX, sy, 5, 7, GameMain.digitFont,
                        2, Graphics.TOP | Graphics.HCENTER);
            }
        }
        g.setClip(0, 0, 320, 240);
    }

    /** Damage to a: attack + bonus + a little luck, less a's defence, at least 1. */
    int power(Actor a) {
        // Never below 1. For example, attack 10, no bonus and no luck against defence 15 gives 1,
        // not -5.
        return Math.max(1, stats[2] + stats[7] + ByteUtil.randomRange(0, stats[0] + 2) - a.getStat(3));
    }

    /** Swings: hits every monster or chest in front within 16 px. */
    public void attack() {
        if (attackTimer > 0 || attackCooldown > 0) {
            return;
        }
        state = 2;
        actionState = 1;
        attackTimer = 8;
        animation = direction * stepSize + 2;
        animFrame = 0;
        landed = false;
        for (int i = 0; i < GameMain.actorCount; i++) {
            Actor a = GameMain.actors[i];
            // Only kinds 2 and 5 with state under 50 are struck; every one in range is hit, not
            // just the first.
            if ((a.kind() == 2 || a.kind() == 5) && a.visible && a.state < 50 && faces(a, 16)) {
                a.onHit(power(a));
            }
        }
    }

    /** Action key in a peaceful stage: opens a chest in front (talks are found by isTalkedTo). */
    public void interact() {
        Actor a = facing(24);
        if (a != null && a.kind() == 5) {
            ((Chest) a).open();
        }
    }

    /** Struck for damage (the attacker has taken the defence off). */
    public void onHit(int d) {
        // No damage while blinking, guarding, at state 50 or above, hidden, or outside play
        // (gameState 1).
        if (hitTimer > 0 || statusEffect != 0 || state >= 50 || !visible || GameMain.gameState != 1) {
            return;
        }
        if (buffTimer > 0) {
            // Halved with a floor of 1: 7 becomes 3, 1 stays 1.
            d = Math.max(1, d / 2);
        }
        hurt = d;
        hurtTimer = 20;
        hitTimer = 16;
        // HP clamps at 0. The swing and blink are cleared before the revive prompt (gameState 3)
        // takes over.
        if ((stats[1] -= d) <= 0) {
            stats[1] = 0;
            stopMoving();
            state = 0;
            hitTimer = 0;
            attackTimer = 0;
            actionState = 0;
            GameMain.gameState = 3;
        }
    }

    /** Pays level * 200 + 200 and revives with full HP and MP; false when the money is short. */
    public boolean canRevive() {
        // Level 0 pays 200, level 5 pays 1200.
        int cost = stats[0] * 200 + 200;
        if (money < cost) {
            return false;
        }
        money -= cost;
        stats[1] = stats[9];
        stats[13] = stats[14];
        // The revived hero gets 30 blinking frames of immunity.
        hitTimer = 30;
        return true;
    }

    public void stopMoving() {
        inputDirection = -1;
        movingState = -1;
        // An attack in progress (state 2) is left to finish.
        if (state == 1) {
            state = 0;
        }
        if (state == 0) {
            playAnimation(direction * stepSize);
        }
    }

    /** Op 15: the hero enters the scene free and standing. */
    public void resetPosition() {
        state = 0;
        visible = true;
        attackTimer = attackCooldown = hitTimer = actionState = 0;
        stopMoving();
    }

    public void setProgress(int v) {
        stats[15] = v;
        questFlag = v != 0;
    }

    public int maxExp() {
        // Level 0 needs 100, level 4 needs 500.
        return (stats[0] + 1) * 100;
    }

    public void addExperience(int n) {
        stats[6] += n;
        // One gain can pass several levels. At level 0 with 50, gaining 300 gives 350, then level
        // 1 with 250, then level 2 with 50.
        while (stats[6] >= maxExp()) {
            // Capped at level 59, experience is held one short of the next level.
            if (stats[0] >= 59) {
                stats[6] = maxExp() - 1;
                return;
            }
            stats[6] -= maxExp();
            stats[0]++;
            stats[9] += 20;
            stats[14] += 5;
            stats[2] += 2;
            stats[3] += 1;
            stats[1] = stats[9];
            stats[13] = stats[14];
            GameMain.queueMessage(-4, stats[0] + 1);
        }
    }

    public void addStat(int i, int v) {
        stats[i] += v;
    }

    public void healHp(int n) {
        stats[1] = Math.min(stats[9], stats[1] + n);
    }

    public void healMp(int n) {
        stats[13] = Math.min(stats[14], stats[13] + n);
    }

    public void showHpGain(int n) {
        // A finished popup clears the other number; while one still shows, both stay.
        if (gainTimer == 0) {
            mpGain = 0;
        }
        hpGain = n;
        gainTimer = 20;
    }

    public void showMpGain(int n) {
        if (gainTimer == 0) {
            hpGain = 0;
        }
        mpGain = n;
        gainTimer = 20;
    }

    // ---- items ----

    /** The /g.dat record of an item: type, effect count, then (stat, high, low) per effect. */
    byte[] itemRecord(int id) {
        byte[] r = null;
        try {
            DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/g.dat"));
            int total = data.readUnsignedByte();
            // Records are read in order up to id. An id at or past the total, or any read failure,
            // yields two zero bytes: type 0 with no effects.
            for (int i = 0; i < total && i <= id; i++) {
                int type = data.readByte();
                // A type-5 record has one more byte; when it is nonzero, 4 plus that many bytes
                // follow the effects.
                int extra = type == 5 ? data.readByte() : 0;
                int n = data.readByte();
                if (i == id) {
                    r = new byte[2 + n * 3];
                    r[0] = (byte) type;
                    r[1] = (byte) n;
                    data.readFully(r, 2, n * 3);
                } else {
                    data.skip(n * 3 + (extra == 0 ? 0 : 4 + extra));
                }
            }
            data.close();
        } catch (Exception e) {
        }
        return r == null ? new byte[2] : r;
    }

    public boolean isItemType(int id, int type) {
        return itemRecord(id)[0] == type;
    }

    int rowOf(int id) {
        for (int i = 0; i < itemTypeCount; i++) {
            // Ids above 127 are stored in signed bytes; the mask reads them back, so 189 is stored
            // as -67.
            if ((itemIds[i] & 0xff) == id) {
                return i;
            }
        }
        return -1;
    }

    int maxStack(int id) {
        return isItemType(id, 5) ? 1 : 99;
    }

    public boolean isItemFull(int id) {
        int row = rowOf(id);
        // A new id needs a free row; a held id needs room in its stack.
        return row < 0 ? itemTypeCount == itemIds.length : itemCounts[row] >= maxStack(id);
    }

    public void addItem(int id, int count) {
        int row = rowOf(id);
        if (row < 0) {
            if (itemTypeCount == itemIds.length) {
                GameMain.queueMessage(-3, 81);
                return;
            }
            row = itemTypeCount++;
            itemIds[row] = (byte) id;
            itemCounts[row] = 0;
        }
        // Counts clamp at the stack limit and the excess is dropped: 95 + 10 gives 99.
        itemCounts[row] = (short) Math.min(maxStack(id), itemCounts[row] + count);
    }

    public void removeItem(int id, int count) {
        int row = rowOf(id);
        if (row >= 0) {
            removeItemAt(row, count);
        }
    }

    /** Takes count from bag row; an emptied row closes up. */
    public void removeItemAt(int row, int count) {
        // At 0 or below the row is removed. Later rows shift up in order, so bag indexes past it
        // change.
        if ((itemCounts[row] -= count) > 0) {
            return;
        }
        itemTypeCount--;
        for (int i = row; i < itemTypeCount; i++) {
            itemIds[i] = itemIds[i + 1];
            itemCounts[i] = itemCounts[i + 1];
        }
        itemIds[itemTypeCount] = 0;
        itemCounts[itemTypeCount] = 0;
    }

    public int countOf(int id) {
        int row = rowOf(id);
        return row < 0 ? 0 : itemCounts[row];
    }

    public boolean hasItem(int id) {
        for (int i = 0; i < 6; i++) {
            // Slots store id + 1, so 0 means empty.
            if ((equipSlots[i] & 0xff) == id + 1) {
                return true;
            }
        }
        return countOf(id) > 0;
    }

    /** Moves one of bag row index into the slot of item type (3..8). */
    public void equip(int index, int type) {
        equipSlots[type - 3] = (byte) (itemIds[index] + 1);
        removeItemAt(index, 1);
    }

    /** Puts the item of equipment slot back into the bag. */
    public void clearSlot(int slot) {
        int id = (equipSlots[slot] & 0xff) - 1;
        equipSlots[slot] = 0;
        if (id >= 0) {
            addItem(id, 1);
        }
    }

    /** A type-5 item is active unless it is one of the three paid series (89.., 96.., 104..). */
    public boolean canLearn(int row) {
        int id = itemIds[row] & 0xff;
        // Ids below 89 are always active. 89..95 need flag 59, 96..103 flag 60, 104 and up flag
        // 61.
        return id < 89 || XConnection.session.flags[id < 96 ? 59 : id < 104 ? 60 : 61] != 0;
    }

    /** The series of the locked item: 89, 96 or 104 (GameMain's purchase prompts 59, 60, 61). */
    public int learnState(int row) {
        int id = itemIds[row] & 0xff;
        return id < 96 ? 89 : id < 104 ? 96 : 104;
    }

    /** Quick item 189 + i: needs it held and its counter at 40; applies its effects. */
    public void useQuickItem(int i) {
        int row = rowOf(189 + i);
        if (row < 0) {
            GameMain.queueMessage(-3, 90);
            return;
        }
        if (GameMain.statusValues[i] < 40) {
            GameMain.queueMessage(-3, 89);
            return;
        }
        // Each use resets the counter to 0.
        GameMain.statusValues[i] = 0;
        removeItemAt(row, 1);
        byte[] r = itemRecord(189 + i);
        for (int k = 0; k < r[1]; k++) {
            int stat = r[2 + k * 3];
            // Unsigned 16-bit value, high byte first: 0x01, 0x2C gives 300.
            int v = (r[3 + k * 3] & 0xff) << 8 | r[4 + k * 3] & 0xff;
            if (stat == 1) {
                healHp(v);
                showHpGain(v);
            } else if (stat == 13) {
                healMp(v);
                showMpGain(v);
            } else if (stat == 16) {
                buffTimer = v;
            } else if (stat == 17) {
                effectTimer = v;
            } else if (stat == 18) {
                statusEffect = 1;
                // The guard lasts until updateMovement sees statusValues[0] back at 0 or above.
                GameMain.statusValues[0] = -v;
            } else {
                addStat(stat, v);
            }
        }
    }

    // ---- companions (GameMain.companions) ----

    public int activeCompanion() {
        for (int i = 0; i < 4; i++) {
            if (GameMain.companions[i] != null && GameMain.companions[i].selected) {
                return i;
            }
        }
        return -1;
    }

    public boolean hasCompanion(int i) {
        return GameMain.companions[i] != null;
    }

    /** Rows of the companion screens - 1: the companions joined so far, in order; -1 none. */
    public int unlockedCompanions() {
        int n = 0;
        // Counting stops at the first empty slot. Companions 0 and 1 with slot 2 empty give 1.
        while (n < 4 && GameMain.companions[n] != null) {
            n++;
        }
        return n - 1;
    }

    /** Paid through the billing service (its flag 117 + i). */
    public static boolean isCompanionUnlocked(int i) {
        return XConnection.session.flags[117 + i] != 0;
    }

    /** Companion i follows the hero; the others are sent away. */
    public void summonCompanion(int i) {
        for (int k = 0; k < 4; k++) {
            if (GameMain.companions[k] != null) {
                GameMain.companions[k].selected = false;
            }
        }
        GameMain.companions[i].setActive(true);
        Overlay.configure(1, i);
    }

    public int companionLevel(int i) {
        return companionLevels[i];
    }

    public int upgradeCost(int i) {
        return (companionLevels[i] + 1) * 1000;
    }

    /** 0 done, -1 already at level 3, 1 not enough money. */
    public int upgradeCompanion(int i) {
        // Levels run 0..3; upgrades cost 1000, 2000, 3000.
        if (companionLevels[i] >= 3) {
            return -1;
        }
        if (money < upgradeCost(i)) {
            return 1;
        }
        money -= upgradeCost(i);
        companionLevels[i]++;
        return 0;
    }

    // ---- save ----

    public int saveState(byte[] d, int o) {
        // The order must match loadState byte for byte. All 36 bag rows are written, used or not,
        // adding 140 bytes after the Actor part.
        o = super.saveState(d, o);
        o = put(d, o, money, 4);
        d[o++] = (byte) itemTypeCount;
        for (int i = 0; i < itemIds.length; i++) {
            d[o++] = itemIds[i];
            o = put(d, o, itemCounts[i], 2);
        }
        System.arraycopy(equipSlots, 0, d, o, 6);
        o += 6;
        d[o++] = (byte) skillCount;
        System.arraycopy(skillIds, 0, d, o, 16);
        o += 16;
        System.arraycopy(companionLevels, 0, d, o, 4);
        return o + 4;
    }

    public int loadState(byte[] d, int o) {
        o = super.loadState(d, o);
        money = ByteUtil.readInt(d, o);
        o += 4;
        itemTypeCount = d[o++];
        // The loop's o += 2 steps past the count that readShort reads.
        for (int i = 0; i < itemIds.length; i++, o += 2) {
            itemIds[i] = d[o++];
            itemCounts[i] = (short) ByteUtil.readShort(d, o);
        }
        System.arraycopy(d, o, equipSlots, 0, 6);
        o += 6;
        skillCount = d[o++];
        System.arraycopy(d, o, skillIds, 0, 16);
        o += 16;
        System.arraycopy(d, o, companionLevels, 0, 4);
        // questFlag is static and not saved, so it is rebuilt from stats[15].
        questFlag = stats[15] != 0;
        return o + 4;
    }
}
