import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs a test class inside MicroEmulator as it runs the game: the headless emulator with a
 * 320x240 device and record stores in memory, and the test class loaded with the game's classes
 * and resources through a MIDletClassLoader, whose instrumentation makes Class.getResourceAsStream
 * find the MIDlet's resources. Each test class gets a new loader (fresh statics of the game's
 * classes) and no record stores.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {
    private static Common emulator;

    public EmulatorRunner(Class c) throws Exception {
        super(load(c));
    }

    private static Class load(Class c) throws Exception {
        // The emulator is set up once per JVM and shared by every test class.
        if (emulator == null) {
            // Headless keeps its Common in a private field; reflection takes it so the device is
            // set up without a MIDlet being run.
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            emulator = (Common) f.get(new Headless());
            emulator.initParams(new ArrayList(Arrays.asList(new String[] {
                    "--rms", "memory", "--resizableDevice", "320", "240" })),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
        }
        MIDletClassLoader loader = new MIDletClassLoader(EmulatorRunner.class.getClassLoader()) {
            // Here the default package (game and tests); every library class comes from the parent.
            public boolean classLoadByParent(String name) {
                // Only names with a dot, meaning packaged library classes, come from the parent.
                // Game and test classes load here, so each test class gets its own statics.
                return name.indexOf('.') > 0;
            }
        };
        // These paths are relative, so tests must run from the project root after both class
        // folders are built.
        loader.addURL(new File("target/classes").toURI().toURL());
        loader.addURL(new File("target/test-classes").toURI().toURL());
        // The returned Class differs from c; it is this one JUnit runs.
        return loader.loadClass(c.getName());
    }

    public void run(RunNotifier notifier) {
        // Set before any test so resource lookups go through this class's loader.
        MIDletResourceLoader.classLoader = getTestClass().getJavaClass().getClassLoader();
        // Every test class starts with no saved games.
        MIDletBridge.getRecordStoreManager().deleteStores();
        super.run(notifier);
        try {
            // The last MIDlet's threads end before the next test class builds its loader.
            stop();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Ends the running MIDlet, if any, and then starts a new one of this class on this thread. */
    public static MIDlet start(Class midlet) throws Exception {
        // Only one MIDlet runs at a time; the previous one is ended first.
        stop();
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        MIDlet m = (MIDlet) midlet.newInstance();
        MIDletBridge.getMIDletAccess(m).startApp();
        return m;
    }

    /** Destroys the running MIDlet, if any, and waits until the threads MIDlets started end. */
    public static void stop() throws Exception {
        MIDletAccess a = MIDletBridge.getMIDletAccess();
        if (a != null) {
            a.destroyApp(true);
        }
        MIDletBridge.setThreadMIDletContext(null);
        MIDletBridge.setCurrentMIDlet(null);
        join();
    }

    /** Waits until the threads MIDlets started (their loops) end. */
    public static void join() throws Exception {
        // 8 spare slots cover threads started between activeCount and enumerate, which drops any
        // that do not fit.
        Thread[] t = new Thread[Thread.activeCount() + 8];
        for (int i = Thread.enumerate(t); --i >= 0;) {
            if (t[i] instanceof MIDletThread) {
                // Blocks until that loop ends; a MIDlet thread that never ends hangs the run.
                t[i].join();
            }
        }
    }
}
