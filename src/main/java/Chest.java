/**
 * Treasure chest of script op 41. Its ten stats hold the contents: 0 money,
 * 1..6 three (page index, count) pairs of items, 8 = 1 starts hidden, 9 the
 * sprite set. The hero's blow (onHit) or open() gives the contents once, with
 * a message each; it stays open (isOpened, trigger op 29).
 */
public class Chest extends Actor {

    public int variant;
    boolean opened;

    public int kind() {
        return 5;
    }

    public boolean isOpened() {
        return opened;
    }

    /** Gives the money and items to the player, the first time. */
    public void open() {
        if (opened) {
            return;
        }
        // Set before giving, so a second hit gives nothing.
        opened = true;
        if (stats[0] != 0) {
            GameMain.player.money += stats[0];
            GameMain.queueMessage(-1, stats[0]);
        }
        // Pairs sit at stats 1-2, 3-4 and 5-6; a count of 0 or less skips the pair.
        for (int i = 1; i < 7; i += 2) {
            if (stats[i + 1] > 0) {
                // stats[i] indexes GameMain.pageIndex, and the unsigned byte found there is the
                // item. The message index is stats[i] * 2 + 1.
                GameMain.player.addItem(GameMain.pageIndex[stats[i]] & 0xff, stats[i + 1]);
                GameMain.queueMessage(stats[i] * 2 + 1, stats[i + 1]);
            }
        }
    }

    protected void onHit(int damage) {
        open();
    }

    public boolean updateMovement() {
        // Re-read each frame. Animation variant * 2 is closed, + 1 is open.
        spriteSet = stats[9];
        playAnimation(variant * 2 + (opened ? 1 : 0));
        return false;
    }

    public int saveState(byte[] d, int o) {
        o = super.saveState(d, o);
        // Appended after the base fields; loadState reads them back in the same order.
        d[o++] = (byte) variant;
        d[o++] = (byte) (opened ? 1 : 0);
        return o;
    }

    public int loadState(byte[] d, int o) {
        o = super.loadState(d, o);
        variant = d[o++];
        opened = d[o++] != 0;
        return o;
    }
}
