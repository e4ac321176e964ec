package cn.valnevel.app;

import app.ui2.FrameClock;
import app.ui2.MathUtil;
import app.ui2.SoundPlayer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Runs the real GameMIDlet in MicroEmulator with no window; the tests paint the frames. */
final class Phone {
    static GameScreen screen;
    static Image image;
    static String lastPlatformRequest;

    private static Common common;

    /**
     * Boots again when nothing is booted yet or a test left another MIDlet, or none, current.
     */
    static synchronized GameScreen boot() {
        if (screen == null || MIDletBridge.getCurrentMIDlet() != GameMIDlet.instance) {
            if (screen != null) {
                // A new start comes to the main menu rather than to the exit it left by.
                GameScreen.changeState(5);
            }
            final DisplayComponent component = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final FontManager fonts = new J2SEFontManager();
            EmulatorContext context = new EmulatorContext() {
                private DeviceDisplay display = new J2SEDeviceDisplay(this);

                public DisplayComponent getDisplayComponent() { return component; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return display; }
                public FontManager getDeviceFontManager() { return fonts; }
                public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
                // Keeps the URL for tests to check; false tells the MIDlet it need not exit for
                // the request.
                public boolean platformRequest(String url) {
                    lastPlatformRequest = url;
                    return false;
                }
            };
            // Made once per run and reused on later boots; record stores are kept in memory, so
            // stored data lasts only for the run.
            if (common == null) {
                common = new Common(context);
                common.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "cn.valnevel.app.GameMIDlet"})),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            }
            // A destroyed MIDlet is started again, as a player would after leaving the game.
            common.initMIDlet(true);
            screen = (GameScreen) settle();
            // A fresh 240 x 320 target on each boot; pixel and frames use it, so tests see only
            // frames painted since.
            image = Image.createImage(240, 320);
        }
        return screen;
    }

    /**
     * Waits until the display shows the game again and stops the frame thread its showNotify
     * started, so that only the tests paint frames.
     */
    static Displayable settle() {
        Display display = Display.getDisplay(GameMIDlet.instance);
        // Polls every 50 ms, with no time limit, until the game screen is current and shown.
        while (!(display.getCurrent() instanceof GameScreen) || !display.getCurrent().isShown()) {
            sleep(50);
        }
        // Fixed pauses, not a signal: the frame thread is given time to start before hideNotify
        // and to stop after it.
        sleep(200);
        ((GameScreen) display.getCurrent()).hideNotify();
        sleep(100);
        return display.getCurrent();
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off, so a value compares with 0xRRGGBB; 0 is black.
        return rgb[0] & 0xFFFFFF;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // Every frame advances exactly 50 ms whatever the wall clock does, so 60 frames are 3
            // s of game time.
            FrameClock.frameTime = 50;
            screen.updateState();
            // The paint goes into image through the shared graphics field.
            FrameClock.graphics = image.getGraphics();
            screen.paintState();
        }
    }

    static void press(int... keys) {
        for (int key : keys) {
            // Press and release come before a single frame, so the game sees a tap, not a held
            // key.
            screen.keyPressed(key);
            screen.keyReleased(key);
            frames(1);
        }
    }

    static int state() {
        // Only the low 16 bits of stateWord are compared.
        return GameScreen.stateWord & 0xFFFF;
    }

    /** The state of the title music: Player.STARTED (400) while it plays. */
    static int musicState(SoundPlayer sound) throws Exception {
        // Reads the private field by name; a rename gives NoSuchFieldException.
        Field field = SoundPlayer.class.getDeclaredField("player");
        field.setAccessible(true);
        return ((Player) field.get(sound)).getState();
    }

    /** Keys from the main menu through ship, tier, category and stage 1 into play. */
    static void startStage() {
        mainMenu();
        press(-6);
        // 60 frames, 3 s of game time, before the next four selections.
        frames(60);
        press(-6, -6, -6, -6);
        frames(2);
    }

    /** Plays the first stage, firing from the middle, until the result screen shows. */
    static void playToResult() {
        // A fixed seed makes each run play the same.
        MathUtil.seedRandom(7);
        startStage();
        // Ends at a black top-left pixel or after 3000 frames (150 s), whichever comes first; the
        // caller checks which.
        for (int i = 0; i < 3000 && pixel(0, 0) != 0; i++) {
            frames(1);
        }
    }

    /** The main menu with its first item shown, as a player reaches it from any screen. */
    static void mainMenu() {
        boot();
        GameScreen.changeState(5);
        frames(2);
        // Reveals the items on the title screen; a key the menu does not use when they show.
        press('0');
        frames(4);
    }

    /** From the main menu to the n-th item, sliding right, with the slide finished. */
    static void toItem(int n) {
        mainMenu();
        for (int i = 0; i < n; i++) {
            press(-4);
            // 15 frames, 750 ms, per slide.
            frames(15);
        }
    }
}
