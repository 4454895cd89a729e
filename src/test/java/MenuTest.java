import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The in-game menu (right soft key in play, state 13): status, items,
 * quest log, companions and the shop. Game helpers: FightTest.
 */
@RunWith(EmulatorRunner.class)
public class MenuTest {
    /**
     * Read on every call because each Play.start installs a new FrameClock, and with it a new
     * game.
     */
    static GameMain game() {
        return Play.clock.game;
    }

    /** Talks to the elder in the town and says yes: quest 1, 通行令, 木剑, 小还丹 x3, 200 money. */
    static void acceptElderQuest() {
        GameMain.player.setPosition(252, 188);
        GameMain.player.direction = 0; // facing the elder at (232, 188)
        // At most 20 action taps to reach the question (64). A wrong position fails at the assert
        // below instead of hanging.
        for (int i = 0; i < 20 && GameMain.gameState != 64; i++) {
            Play.tap(-5);
        }
        // The yes is given here by hand, so playOn runs with yes false.
        Play.tap(-6); // yes
        Play.playOn(1, false);
        assertEquals(1, GameMain.getQuestState(1));
    }

    /** From play: opens the menu on entry n (0 status, 1 items, 2 companions, 3 quests, 4 shop). */
    static void open(int n) {
        Play.tap(-7);
        assertEquals(13, GameMain.gameState);
        // Only moves down, so n must be at or past the cursor. The cursor is 0 when the menu
        // opens.
        while (game().cursor < n) {
            Play.tap(-2);
        }
        Play.tap(-5);
    }

    /** Moves the item screen's cursor onto bag row r and opens its actions. */
    static void pick(int r) {
        // Bag row r sits at cursor 6 + r. -4 moves forward and -3 back, so any starting row works.
        while (game().cursor < 6 + r) {
            Play.tap(-4);
        }
        while (game().cursor > 6 + r) {
            Play.tap(-3);
        }
        Play.tap(-5);
        assertEquals(19, GameMain.gameState);
    }

    @Test
    public void statusScreenAndTheQuestLogAfterTheEldersQuest() throws Exception {
        Play.newGame(false);
        open(0);
        assertEquals(14, GameMain.gameState);
        // A fixed colour at one spot of the panel; changing the panel's art changes it.
        assertEquals(9451100, Play.pixel(73, 190)); // the status panel, left of its texts
        Play.tap(-7);
        assertEquals(13, GameMain.gameState);
        assertEquals(0, game().cursor);
        // Five entries: up from 0 wraps to 4.
        Play.tap(-1); // up wraps to the shop
        assertEquals(4, game().cursor);
        Play.tap(-7);
        assertEquals(1, GameMain.gameState);
        open(3);
        assertEquals(9, GameMain.gameState);
        assertEquals(0, game().cursor); // 初到青石镇, the one begun
        assertEquals(1, ((byte[][]) FightTest.field(game(), "descLines")).length);
        Play.tap(-7);
        assertEquals(13, GameMain.gameState);
        Play.tap(-7);
        acceptElderQuest();
        open(3);
        assertEquals(1, game().cursor); // 讨伐妖王 now
        // The log opens on the newest quest, whose text is three lines long.
        assertEquals(3, ((byte[][]) FightTest.field(game(), "descLines")).length); // its text
        Play.tap(-2);
        assertEquals(2, game().cursor);
    }

    @Test
    public void itemsAreUsedEquippedSoldAndTheSwordUpgraded() throws Exception {
        Hero h = Play.newGame(false);
        // addItem appends, so the bag rows are 0: 15, 1: 41, 2: 189, then 3: 草药, 4: 布衣, 5: 兽皮, 6:
        // 铁甲.
        acceptElderQuest(); // bag: 15, 41, 189
        assertEquals(300, h.money);
        h.addItem(0, 2); // 草药 HP +50
        h.addItem(19, 1); // 布衣 defence +2
        h.addItem(10, 1); // 兽皮, worth 40
        h.addItem(131, 1); // 铁甲 defence +6, MP +5
        // HP 40 lets the herb's +50 read as 90.
        h.setStat(1, 40);
        open(1);
        assertEquals(17, GameMain.gameState);
        pick(3);
        Play.tap(-5); // use
        assertEquals(17, GameMain.gameState);
        assertEquals(90, h.getStat(1));
        assertEquals(1, h.countOf(0));
        pick(4);
        Play.tap(-5); // equip
        // The slot holds the id plus one: 布衣 19 is stored as 20.
        assertEquals(19 + 1, h.equipSlots[0]);
        assertEquals(0, h.countOf(19));
        // Base defence 5 plus the 布衣's 2.
        assertEquals(5 + 2, h.getStat(3));
        // Moving onto the 铁甲 and back only shows the comparison; nothing is asserted.
        Play.tap(-4); // onto the 铁甲: its two effects against the one of the 布衣 worn
        Play.tap(-3);
        // The worn 布衣 left the bag, so the rows after it moved up one.
        pick(4); // 兽皮 moved up
        Play.tap(-5); // sell
        assertEquals(21, GameMain.gameState);
        Play.tap(-5); // one of one: confirm
        // 40 / 10 = 4.
        assertEquals(300 + 4, h.money); // a tenth of its worth
        assertEquals(0, h.countOf(10));
        pick(1);
        // 300 held, 500 needed: state 100. With 800, 800 - 500 leaves 300 and item 41 becomes 42.
        Play.tap(-5); // upgrade for 500: short of money
        assertEquals(100, GameMain.gameState);
        Play.tap(-7);
        assertEquals(19, GameMain.gameState);
        h.money = 800;
        Play.tap(-5);
        assertEquals(300, h.money);
        assertEquals(0, h.countOf(41));
        assertEquals(1, h.countOf(42));
    }

    @Test
    public void foxJoinsAndOnceUnlockedIsSummonedFollowsIsDismissedAndUpgraded() throws Exception {
        Hero h = Play.newGame(false);
        Play.toWilds();
        h.setPosition(136, 236); // near the trapped fox
        Play.playOn(104, false);
        PlayerSprite fox = GameMain.companions[0];
        assertFalse(fox.enabled);
        Play.playOn(1, false);
        open(2);
        assertEquals(15, GameMain.gameState);
        Play.tap(-4);
        Play.tap(-5); // summon, locked: the purchase prompt
        assertEquals(FrameClock.BUY, FrameClock.mode);
        Play.tap(-7);
        assertEquals(15, GameMain.gameState);
        Play.tap(-4);
        Play.tap(-5); // upgrade, locked: "activate it first"
        assertEquals(94, GameMain.gameState);
        Play.tap(-5);
        Play.tap(-7); // back to the menu; unlocked, the screen opens again
        // With flag 117 set, the summon no longer asks for the purchase.
        XConnection.session.flags[117] = 1;
        Play.tap(-5);
        Play.tap(-4);
        Play.tap(-5);
        assertTrue(fox.selected);
        assertEquals(0, h.activeCompanion());
        assertEquals(h.x, fox.x);
        Play.tap(-7);
        Play.tap(-7);
        h.setPosition(336, 236);
        Play.frames(40);
        // The fox started at 136 and the hero moved to 336; 40 frames must carry it more than 30
        // px.
        assertTrue(fox.x > 136 + 30); // it follows
        open(2);
        Play.tap(-4);
        Play.tap(-5); // dismiss
        assertFalse(fox.selected);
        assertEquals(-1, h.activeCompanion());
        Play.tap(-4);
        Play.tap(-5);
        assertEquals(125, GameMain.gameState);
        // With 100 money, the level-1 price of 1000 cannot be paid.
        Play.tap(-5); // 1000 needed, 100 held
        assertEquals(96, GameMain.gameState);
        Play.tap(-7);
        h.money = 6000;
        for (int level = 1; level <= 3; level++) {
            Play.tap(-5);
            Play.tap(-5);
            assertEquals(94, GameMain.gameState);
            assertEquals(level, h.companionLevel(0));
            Play.tap(-5);
        }
        // 6000 - 1000 - 2000 - 3000 = 0.
        assertEquals(0, h.money); // 1000 + 2000 + 3000
        Play.tap(-5); // at the top: no more
        assertEquals(15, GameMain.gameState);
        assertEquals(3, h.companionLevel(0));
    }

    @Test
    public void menuShopSellsWhatTheMoneyPays() throws Exception {
        Hero h = Play.newGame(false);
        open(4);
        assertEquals(89, GameMain.gameState);
        Play.tap(-5); // 草药, 30 each
        assertEquals(91, GameMain.gameState);
        Play.tap(-4); // two
        Play.tap(-2);
        Play.tap(-5);
        assertEquals(89, GameMain.gameState);
        assertEquals(2, h.countOf(0));
        // Two herbs at 30 each: 100 - 60 = 40.
        assertEquals(100 - 60, h.money);
        Play.tap(-5);
        Play.tap(-4);
        Play.tap(-2);
        // Two more cost 60, but 40 is held: the buy-money question (92).
        Play.tap(-5); // 60 > 40: buy money?
        assertEquals(92, GameMain.gameState);
        Play.tap(-7);
        assertEquals(91, GameMain.gameState);
        assertEquals(2, h.countOf(0));
        assertEquals(40, h.money);
        // 2 + 96 = 98. Only one more fits under 99, so the count stays at one: 40 - 30 = 10.
        h.addItem(0, 96); // 98 of 99: the count stops at one
        Play.tap(-7);
        Play.tap(-5);
        Play.tap(-4);
        Play.tap(-2);
        Play.tap(-5);
        assertEquals(99, h.countOf(0));
        assertEquals(10, h.money);
    }
}
