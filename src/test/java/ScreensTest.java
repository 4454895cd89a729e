import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

/** The screens outside play: text screens, options, exit, purchase prompts; helpers for other tests. */
@RunWith(EmulatorRunner.class)
public class ScreensTest {
    /** Taps a key n times. */
    static void keys(int code, int n) {
        while (n-- > 0) {
            Play.tap(code);
        }
    }

    /** Pixels of the screen's rectangle whose colour is not bg. */
    static int ink(int x, int y, int w, int h, int bg) {
        // Scanlength w keeps the rectangle's rows packed in p.
        int[] p = new int[w * h];
        Play.screen().getRGB(p, 0, w, x, y, w, h);
        int n = 0;
        for (int i = 0; i < p.length; i++) {
            n += (p[i] & 0xffffff) != bg ? 1 : 0;
        }
        return n;
    }

    /** A checksum of the screen's rectangle. */
    static int hash(int x, int y, int w, int h) {
        int[] p = new int[w * h];
        Play.screen().getRGB(p, 0, w, x, y, w, h);
        int n = 0;
        for (int k = 0; k < p.length; k++) {
            // Alpha is kept and overflow wraps. The value is only compared with other hashes of
            // the same rectangle.
            n = n * 31 + p[k];
        }
        return n;
    }

    @Test
    public void helpPagesAndAboutFromTheTitleMenu() throws Exception {
        Play.toMenu(false);
        // Two steps right from New game reach Help (index 2).
        keys(-4, 2);
        Play.tap(-5);
        assertEquals(FrameClock.HELP, FrameClock.mode);
        int page1 = hash(16, 38, 280, 180);
        Play.tap(-4);
        // scroll is the page index; the help has two pages, 0 and 1.
        assertEquals(1, Play.clock.scroll);
        assertTrue(page1 != hash(16, 38, 280, 180));
        // the last page stays, left goes back to the first
        Play.tap(-4);
        assertEquals(1, Play.clock.scroll);
        Play.tap(-3);
        assertEquals(page1, hash(16, 38, 280, 180));
        Play.tap(-7);
        assertEquals(FrameClock.MENU, FrameClock.mode);
        // Leaving a screen keeps the title menu's index.
        assertEquals(2, Play.clock.index);
        Play.tap(-4);
        int menu = hash(16, 38, 280, 180);
        Play.tap(-5);
        assertEquals(FrameClock.ABOUT, FrameClock.mode);
        assertTrue(menu != hash(16, 38, 280, 180) && page1 != hash(16, 38, 280, 180));
        Play.tap(-7);
        assertEquals(FrameClock.MENU, FrameClock.mode);
    }

    @Test
    public void systemMenuHelpAndTheOptions() throws Exception {
        Play.newGame(false);
        // system menu, row 3: help, back to the system menu
        Play.tap(-6);
        // Down three times from row 0 reaches help (row 3).
        keys(-2, 3);
        Play.tap(-5);
        assertEquals(FrameClock.HELP, FrameClock.mode);
        Play.tap(-7);
        // Help returns to play mode with the system menu (33) still open.
        assertEquals(FrameClock.PLAY, FrameClock.mode);
        assertEquals(33, GameMain.gameState);
        // row 1: options; the cursor row is drawn in other colours
        keys(-1, 2);
        // A static field, so it is set here instead of relying on what an earlier test left.
        FrameClock.optionIndex = 0;
        Play.tap(-5);
        assertEquals(56, GameMain.gameState);
        int rows = hash(82, 41, 156, 152);
        Play.tap(-2);
        assertEquals(1, FrameClock.optionIndex);
        assertTrue(rows != hash(82, 41, 156, 152));
        // Sound started off. Row 1 leaves it off and row 0 turns it on.
        Play.tap(-5);
        assertFalse(Play.clock.sound);
        Play.tap(-1);
        Play.tap(-5);
        assertTrue(Play.clock.sound);
        // back key: the system menu; row 2 "continue": play
        Play.tap(-7);
        assertEquals(33, GameMain.gameState);
        // The system menu kept row 1, so this reopens the options at row 0. Two steps down reach
        // row 2, which returns to play.
        Play.tap(-5);
        assertEquals(56, GameMain.gameState);
        keys(-2, 2);
        Play.tap(-5);
        assertEquals(1, GameMain.gameState);
    }

    @Test
    public void exitFromTheTitleMenuDestroysTheMidlet() throws Exception {
        Play.toMenu(false);
        // Left from index 0 wraps to Exit (index 4).
        Play.tap(-3);
        assertEquals(4, Play.clock.index);
        Play.tap(-5);
        // A null context means the MIDlet was destroyed.
        assertNull(MIDletBridge.getMIDletContext());
    }

    @Test
    public void aPurchasePromptIsRefusedAndGrantsNothing() throws Exception {
        Play.newGame(false);
        Hero h = GameMain.player;
        int money = h.money;
        // in-game menu, shop (row 4): two of 布衣 (id 19, 100 each) cost more than the money
        Play.tap(-7);
        keys(-2, 4);
        Play.tap(-5);
        assertEquals(89, GameMain.gameState);
        keys(-4, 13);
        Play.tap(-5);
        Play.tap(-4);
        Play.tap(-2);
        Play.tap(-5);
        assertEquals(92, GameMain.gameState);
        // "buy money?" yes: the prompt; right soft goes back without asking
        Play.tap(-6);
        assertEquals(FrameClock.BUY, FrameClock.mode);
        // Leaving the prompt with right soft records nothing: the flag, money and bag stay as they
        // were.
        Play.tap(-7);
        assertEquals(FrameClock.PLAY, FrameClock.mode);
        assertEquals(92, GameMain.gameState);
        Play.tap(-6);
        Play.tap(-5);
        assertEquals(FrameClock.REFUSED, FrameClock.mode);
        // A refusal leaves flag 93 at 0.
        assertEquals(0, XConnection.session.flags[93]);
        Play.tap(-5);
        assertEquals(FrameClock.PLAY, FrameClock.mode);
        assertEquals(92, GameMain.gameState);
        assertEquals(money, h.money);
        assertEquals(0, h.countOf(19));
    }
}
