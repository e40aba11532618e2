package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import Engine.Midlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: MicroEmulator's J2SE device without a window, with record stores in memory, and a
 * GameContext driven by ticks, keys and touches.
 */
final class Phone {
    /**
     * Raw soft-key codes, sent to keyPressed without getKeyCode.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    /**
     * Non-null once the emulator is set up; it is set up only once per JVM.
     */
    private static Common common;
    /** Set when the game has asked to end. */
    static boolean destroyed;

    static synchronized void init() throws Exception {
        if (common != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                // MIDlet resource names may lack the leading slash; without it
                // Class.getResourceAsStream would look inside this class's package.
                return Phone.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
            }

            // Opens nothing; false tells the MIDlet it need not exit for the request.
            public boolean platformRequest(String url) {
                return false;
            }
        };
        common = new Common(context) {
            {
                // The game's JAD is read from the test resources so its properties are there when
                // the MIDlet asks.
                jad.read(Phone.class.getResourceAsStream("/game.jad"));
            }

            // Only records the request, so the JVM keeps running and a test can assert on
            // destroyed.
            public void notifyDestroyed(MIDletContext midlet) {
                destroyed = true;
            }

            public void destroyMIDletContext(MIDletContext midlet) {
            }
        };
        MIDletBridge.setMicroEmulator(common);
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        DeviceImpl device = DeviceImpl.create(context, Phone.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class);
        DeviceFactory.setDevice(device);
        MIDletBridge.setCurrentMIDlet(new Midlet());
    }

    /**
     * A new game context as the MIDlet makes it, with empty record stores.
     */
    static GameContext start() throws Exception {
        init();
        // A fresh store on each start, so no test sees saves or settings from an earlier one.
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        destroyed = false;
        // Static state outlives a GameContext, so every start resets it.
        SmsChannel.setPaidForTest(false);
        GameUtils.gameOver = false;
        ItemRegistry.clear();
        return new GameContext();
    }

    /**
     * The game started again on the same record stores, as a second launch.
     */
    static GameContext restart() {
        // Keeps the record stores, the paid flag and destroyed, unlike start.
        ItemRegistry.clear();
        return new GameContext();
    }

    static void ticks(GameContext game, int n) {
        for (int i = 0; i < n; i++) {
            game.tick();
        }
    }

    /**
     * Ticks with a repaint after each, as the running game does; the battle moves on in paint.
     */
    static void frames(GameContext game, int n) {
        // A 240x320 screen, the size the touch coordinates in the tests assume.
        Image screen = Image.createImage(240, 320);
        for (int i = 0; i < n; i++) {
            game.tick();
            game.paint(screen.getGraphics());
        }
    }

    /**
     * A new game started as a player does: sound on at the prompt, the title's first entry
     * confirmed, the opening boxes closed.
     */
    static GameContext newGame() throws Exception {
        GameContext game = start();
        press(game, LEFT_SOFT);
        press(game, LEFT_SOFT);
        // At most 20 presses, so a box that never closes cannot hang the test.
        for (int i = 0; i < 20 && (!game.game.dialog.isDone() || game.game.scriptRunning); i++) {
            press(game, LEFT_SOFT);
        }
        return game;
    }

    /**
     * Attacks with the left soft key until the battle is over.
     */
    static void winBattle(GameContext game) {
        // At most 60 attacks, so a fight that never ends cannot hang the test.
        for (int i = 0; i < 60 && game.screens.current == game.screens.fight; i++) {
            act(game, LEFT_SOFT);
        }
    }

    /**
     * A key, then frames until what it started (a blow, a cast) has played out.
     */
    static void act(GameContext game, int keyCode) {
        press(game, keyCode);
        frames(game, 40);
    }

    static void press(GameContext game, int keyCode) {
        // A frame after the press and another after the release, so each is handled on its own
        // tick.
        game.keyPressed(keyCode);
        frames(game, 1);
        game.keyReleased(keyCode);
        frames(game, 1);
    }

    /**
     * Key code of a game action on the emulated phone.
     */
    static int key(GameContext game, int action) {
        return game.getKeyCode(action);
    }

    static Image paint(GameContext game) {
        Image screen = Image.createImage(240, 320);
        Graphics g = screen.getGraphics();
        game.paint(g);
        return screen;
    }
}
