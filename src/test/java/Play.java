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
        clock.running = false;
        EmulatorRunner.join();
        return clock;
    }

    public static void frames(int n) {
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
        press(code);
        frames(1);
        release(code);
        frames(1);
    }

    /** Runs frames, at most n, until the screen (FrameClock.mode) is m; returns whether it is. */
    public static boolean until(int m, int n) {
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
        return p[0] & 0xffffff;
    }
}
