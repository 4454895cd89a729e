import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Plays the game in a test run by EmulatorRunner: starts the MIDlet Game as the host does, stops
 * its loop, and then runs it frame by frame (FrameClock.runFrame) with the keys a test presses.
 */
public class Play {
    public static Game midlet;
    public static FrameClock clock;

    /** Starts Game (the logos) and stops its own loop, so that frames run only through frames(). */
    public static FrameClock start() throws Exception {
        midlet = (Game) EmulatorRunner.start(Game.class);
        // Display.setCurrent takes effect on the emulator's event thread.
        for (int i = 0; i < 300 && Display.getDisplay(midlet).getCurrent() == null; i++) {
            Thread.sleep(10);
        }
        clock = (FrameClock) Display.getDisplay(midlet).getCurrent();
        // Cleared before EmulatorRunner.join so the game's own loop ends. After that, frames run
        // only from this class.
        clock.running = false;
        EmulatorRunner.join();
        return clock;
    }

    public static void frames(int n) {
        // n of zero or less runs no frame.
        while (n-- > 0) {
            clock.runFrame();
        }
    }

    /** Presses a key (MicroEmulator's code: -1..-7, 48..57, 42, 35); the next frame takes it. */
    public static void press(int code) {
        clock.keyPressed(code);
    }

    public static void release(int code) {
        clock.keyReleased(code);
    }

    /** Presses a key for one frame, releases it, and runs one more frame. */
    public static void tap(int code) {
        // Every tap costs two frames: one with the key down, one after its release.
        hold(code, 1);
    }

    /** Holds a key for n frames, releases it, and runs one more frame. */
    public static void hold(int code, int n) {
        // keyPressed only records the key; nothing happens until the next runFrame takes it.
        press(code);
        frames(n);
        release(code);
        frames(1);
    }

    /** Runs frames, at most n, until the screen (FrameClock.mode) is m; returns whether it is. */
    public static boolean until(int m, int n) {
        // The mode is checked before each frame. If it is already m, no frame runs and the result
        // is true.
        while (FrameClock.mode != m && n-- > 0) {
            clock.runFrame();
        }
        return FrameClock.mode == m;
    }

    /** What the canvas shows, painted into an offscreen image. */
    public static Image screen() {
        Image i = Image.createImage(320, 240);
        clock.paint(i.getGraphics());
        return i;
    }

    /** The colour (0xRRGGBB) the canvas shows at x, y. */
    public static int pixel(int x, int y) {
        int[] p = new int[1];
        screen().getRGB(p, 0, 1, x, y, 1, 1);
        // getRGB gives 0xAARRGGBB; the mask drops the alpha so results compare with plain 0xRRGGBB
        // values.
        return p[0] & 0xffffff;
    }

    /** Starts Game and answers the sound question (left soft key: on) to the title and its menu. */
    public static void toMenu(boolean sound) throws Exception {
        start();
        assertTrue(until(FrameClock.SOUND, 100));
        tap(sound ? -6 : -7);
        assertEquals(FrameClock.TITLE, FrameClock.mode);
        tap(-5);
        assertEquals(FrameClock.MENU, FrameClock.mode);
    }

    /** From the title menu: New game, its story. */
    public static void toStory() {
        // Selects New game directly instead of by keys, whatever index was left before.
        clock.index = 0;
        tap(-5);
        assertEquals(FrameClock.STORY, FrameClock.mode);
    }

    /** From the story: the loading bars, then play (the town's script starts). */
    public static void load() {
        tap(-5);
        assertTrue(until(FrameClock.PLAY, 20));
    }

    /** Starts Game and a new game (sound on or off), its intro read: the hero free in the town. */
    public static Hero newGame(boolean sound) throws Exception {
        toMenu(sound);
        return newGameFromMenu();
    }

    /** From the title menu: a new game, its intro read: the hero free in the town. */
    public static Hero newGameFromMenu() {
        toStory();
        load();
        playOn(1, false);
        assertEquals(0, GameMain.chapter);
        return GameMain.player;
    }

    /** From play: chapter 20 the way op 7 asks for it, its intro read. */
    public static Hero toWilds() {
        GameMain.chapter = 20;
        FrameClock.transition = 3;
        frames(1);
        assertTrue(until(FrameClock.PLAY, 20));
        playOn(1, false);
        assertEquals(20, GameMain.chapter);
        return GameMain.player;
    }

    /**
     * Runs the script on until gameState is state in play: the action key on its pages (7, 41)
     * and notices (64), on a question (64, pageKind 5) the left soft key if yes, the right soft
     * key out of the companion screen (104); else a tap of no key.
     */
    public static void playOn(int state, boolean yes) {
        // Ends only when both the state matches and the mode is PLAY. It is bounded at 800 steps,
        // and the assert reports a miss. Key 0 is a tap of no key: it just runs two frames.
        for (int i = 0; i < 800 && (GameMain.gameState != state || FrameClock.mode != FrameClock.PLAY); i++) {
            int s = GameMain.gameState;
            // Order matters: the companion screen goes first, then a yes on a question of pageKind
            // 5, then the action key.
            tap(s == 104 ? -7 : s == 64 && yes && clock.game.pageKind == 5 ? -6 : s == 7 || s == 41 || s == 64 ? -5 : 0);
        }
        assertEquals(state, GameMain.gameState);
    }

    /**
     * A short read: at most 20 steps until state 1, the action key on pages (7, 41) and notices
     * (64), one frame on anything else; it stops there, not failing, if play has not come back.
     */
    public static void read() {
        // Never fails. A caller that needs play back must check gameState itself.
        for (int i = 0; i < 20 && GameMain.gameState != 1; i++) {
            int s = GameMain.gameState;
            if (s == 41 || s == 7 || s == 64) {
                tap(-5);
            } else {
                frames(1);
            }
        }
    }

    /** From play to the title through the system menu: quit (row 4), yes. */
    public static void quitToTitle() {
        // Left soft key opens the system menu. Up from row 0 wraps to quit (row 4). In its
        // confirm, no is first and up reaches yes.
        tap(-6);
        tap(-1);
        tap(-5);
        tap(-1);
        tap(-5);
        assertEquals(FrameClock.TITLE, FrameClock.mode);
    }
}
