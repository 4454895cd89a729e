import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: shows the FrameClock canvas full screen and starts its loop.
public final class Game extends MIDlet {
    // Two application properties as text, "null" when absent; each one set adds a title-menu entry
    // that opens it (a URL).
    public static String optionA = "null", optionB = "null";
    private FrameClock clock;

    protected void startApp() {
        // startApp runs again after every pause, so the null check keeps one canvas and one loop
        // thread and counts each option into Config.count only once.
        if (clock == null) {
            // String.valueOf turns a missing property into the text "null", which the tests below
            // compare against.
            optionA = String.valueOf(getAppProperty("Game-Option-A"));
            optionB = String.valueOf(getAppProperty("Game-Option-B"));
            if (!"null".equals(optionA)) {
                Config.count++;
            }
            if (!"null".equals(optionB)) {
                Config.count++;
            }
            clock = new FrameClock(this);
            clock.setFullScreenMode(true);
            new Thread(clock).start();
        }
        Display.getDisplay(this).setCurrent(clock);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (clock != null) {
            clock.running = false;
            clock.stopMusic();
        }
    }

    void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
