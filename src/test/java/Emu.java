/*
 * Starts MicroEmulator once per JVM with no window, memory record stores and a 240 by 320 device,
 * then hands out new Game objects that tests drive with step, keyPressed and keyReleased. The
 * emulator and its memory record stores are set up only on the first start, so a later start sees
 * what an earlier game saved. SaveTest relies on this to continue a saved game.
 */
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.DisplayComponent;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: MicroEmulator's MIDP classes set up headless (memory record stores), a game
 * started the way the MIDlet starts it, and keys pressed through the canvas.
 */
public final class Emu {
    /**
     * Set on the first start, so later calls skip the emulator setup and keep its record stores.
     */
    private static boolean ready;

    public static synchronized Game start() {
        if (!ready) {
            ready = true;
            EmulatorContext context = new EmulatorContext() {
                DisplayComponent dc = new NoUiDisplayComponent();
                InputMethod im = new J2SEInputMethod();
                DeviceDisplay dd = new J2SEDeviceDisplay(this);
                FontManager fm = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return dc;
                }

                public InputMethod getDeviceInputMethod() {
                    return im;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return dd;
                }

                public FontManager getDeviceFontManager() {
                    return fm;
                }

                public java.io.InputStream getResourceAsStream(String name) {
                    return getClass().getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    return false;
                }
            };
            // --rms memory keeps record stores in memory. The resizable device is 240 by 320, the
            // same size that draw renders into.
            new Common(context).initParams(new ArrayList(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320")),
                    null, J2SEDevice.class);
            // Registers a MIDlet whose lifecycle methods do nothing, so MIDP code that asks the
            // bridge for the current MIDlet finds one.
            MIDletBridge.setCurrentMIDlet(new MIDlet() {
                protected void startApp() {
                }

                protected void pauseApp() {
                }

                protected void destroyApp(boolean unconditional) {
                }
            });
        }
        // One step runs the new game's first frame before a test presses any key.
        Game game = new Game();
        game.step();
        return game;
    }

    /**
     * A new game with the first or the second hero, run until scene 0 is in play.
     */
    public static Game newGame(boolean alt) {
        Game game = start();
        game.newGame(alt);
        run(game, 2);
        return game;
    }

    public static void run(Game game, int frames) {
        for (int i = 0; i < frames; i++) {
            game.step();
        }
    }

    /**
     * Game actions or, for the number keys, the key code itself.
     */
    public static int code(Game game, int key) {
        // Values 1 to 47, other than pound (35) and star (42), are game actions such as FIRE (8)
        // and are turned into the key code the canvas maps to them. Number keys such as KEY_NUM3
        // (51), star and pound pass through unchanged.
        return key < Canvas.KEY_NUM0 && key > 0 && key != Canvas.KEY_POUND && key != Canvas.KEY_STAR ? game.getKeyCode(key) : key;
    }

    public static void press(Game game, int key) {
        game.keyPressed(code(game, key));
    }

    public static void release(Game game, int key) {
        game.keyReleased(code(game, key));
    }

    /**
     * Press and release, one frame each.
     */
    public static void tap(Game game, int key) {
        press(game, key);
        game.step();
        release(game, key);
        game.step();
    }

    public static void draw(Game game) {
        // Each call draws into a fresh 240 by 320 image and throws the result away, so draw only
        // shows that the frame renders without throwing.
        game.draw(Image.createImage(240, 320).getGraphics());
    }
}
