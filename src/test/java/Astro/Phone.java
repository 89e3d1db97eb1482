package Astro;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Runs Astro.Game in MicroEmulator's default device without a window, set up as Headless does. */
class Phone {
    /**
     * The MIDP Canvas key codes for the digit keys and for star.
     */
    static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_7 = 55, KEY_8 = 56, KEY_9 = 57, KEY_STAR = 42;
    static Common emulator;
    static GameCanvas c;

    /** Starts the MIDlet with these settings in "AstroPrefs" (none: no record store). */
    static GameCanvas start(byte[] settings) throws Exception {
        // The emulator is built once per JVM; later starts reuse it and only clear the saved
        // settings.
        if (emulator == null) {
            // Lets the J2SE device and font classes run with no display.
            System.setProperty("java.awt.headless", "true");
            EmulatorContext context = new EmulatorContext() {
                DisplayComponent component = new NoUiDisplayComponent();
                InputMethod input = new J2SEInputMethod();
                DeviceDisplay display = new J2SEDeviceDisplay(this);
                FontManager fonts = new J2SEFontManager();
                public DisplayComponent getDisplayComponent() { return component; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return display; }
                public FontManager getDeviceFontManager() { return fonts; }
                public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
                public boolean platformRequest(String url) { return false; }
            };
            emulator = new Common(context);
            // Record stores are kept in memory, so runs of the test JVM share nothing through
            // files.
            emulator.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--usesystemclassloader", "Astro.Game"})),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        } else {
            // Drops the settings an earlier test left. The exception thrown when no store exists
            // yet is ignored.
            try { RecordStore.deleteRecordStore("AstroPrefs"); } catch (Exception none) {}
        }
        if (settings != null) {
            RecordStore rs = RecordStore.openRecordStore("AstroPrefs", true);
            // In a freshly created store the first record gets ID 1, which is the one stored()
            // reads back.
            rs.addRecord(settings, 0, settings.length);
            rs.closeRecordStore();
        }
        return restart();
    }

    /** Starts the MIDlet again, with what "AstroPrefs" holds now. */
    static GameCanvas restart() {
        // Creates a new MIDlet instance, so c must be read again from it.
        emulator.initMIDlet(true);
        c = ((Game) MIDletBridge.getCurrentMIDlet()).canvas;
        return c;
    }

    static byte[] stored() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("AstroPrefs", false);
        // Throws if the store was never created.
        byte[] r = rs.getRecord(1);
        rs.closeRecordStore();
        return r;
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // Fails the test after 30 seconds instead of hanging, polling every millisecond.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            Thread.sleep(1);
        }
    }

    /** A player's press and release, each seen by the game loop. */
    static void press(int key) throws Exception {
        c.keyPressed(key);
        // The action is read right after the press, so the release waits until the game loop has
        // taken the key. A press shorter than a tick would otherwise be missed.
        int action = c.keyAction;
        waitFor("key " + key, () -> c.action == action);
        c.keyReleased(key);
        // A key such as Exit game ends the loop, and then action is never cleared.
        waitFor("release " + key, () -> c.action == 0 || !c.thread.isAlive());
    }

    static void pressAll(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) press(key);
    }

    /** The title with its panel in, waiting for a key. */
    static void title() throws Exception {
        waitFor("title", () -> c.state == 54 && c.stage == 0 && c.introPhase == 2);
    }

    /** The label each menu line shows now. */
    static String[] menu() {
        String[][] labels = c.menu.labels;
        // No labels gives an empty array.
        String[] shown = new String[labels == null ? 0 : labels.length];
        // Column 2 of itemData picks which of the line's labels is showing.
        for (int i = 0; i < shown.length; i++) shown[i] = labels[i][c.menu.itemData[i][2]];
        return shown;
    }

    /** Start from the title menu, the landing skipped with a key, until level 1 is played. */
    static void playLevel1() throws Exception {
        title();
        pressAll(KEY_5, 3);
        waitFor("landing", () -> c.introPhase >= 10);
        press(KEY_5);
        waitFor("level 1", () -> c.stage == 1 && c.state == 54);
    }

    /** Ends the game loop; the canvas then stays for the rules to be stepped by hand. */
    static void end() throws Exception {
        // Nothing to stop if no test has started the game.
        if (c == null) return;
        c.exitFlag = 1;
        // Joining means the next start never races with the old loop thread.
        c.thread.join();
    }
}
