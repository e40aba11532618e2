package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import Engine.Midlet;

/**
 * The engine: a full-screen canvas whose loop updates the script host and the current screen
 * about 16 times a second and repaints, and which hands keys and touches to them.
 */
public final class GameContext extends Canvas implements Runnable {
    public SceneScreen game;
    public SoundPlayer sound;
    public ScreenManager screens;
    public Achievements achievements;
    public GameData data;
    public Hud hud;
    public PlayerData player;
    public BaseScreen subScreen;
    public int launchMode;
    public MenuScreen2 menuScreen;

    private Thread thread;
    /**
     * Cleared by stop from another thread, so the loop must see the change.
     */
    private volatile boolean running;
    /** Key and pointer events waiting for the next tick, as int[] {kind, a, b}. */
    private final Vector events = new Vector();
    /** 1 while the battle's last message waits for the box, 2 while the box shows it. */
    private int exitStep;

    public GameContext() {
        setFullScreenMode(true);
        // The sound player must exist before loadSettings, which sets its mute and volume.
        sound = new SoundPlayer();
        GameUtils.loadSettings(this);
        data = new GameData();
        ImageLoader.preload("system_12");
        achievements = new Achievements();
        hud = new Hud();
        player = new PlayerData();
        game = new SceneScreen(this);
        menuScreen = new MenuScreen2();
        // Built last, once every table and object it may use exists; screen 0 is shown first.
        screens = new ScreenManager(this);
        screens.switchTo(0, 0);
    }

    public void start() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        running = false;
        sound.stop();
    }

    public void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            // Aims at 60 ms a tick and always sleeps at least 5: a tick of 45 ms sleeps 15, one of
            // 70 ms sleeps 5.
            long rest = 60 - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
                // An interrupt ends the loop.
                return;
            }
        }
    }

    /**
     * One step of the game: queued input first, then the script host, then the current screen.
     */
    public synchronized void tick() {
        // The events lock is held only while one event is taken, so input can be posted meanwhile;
        // events posted during the drain run in this same tick.
        while (events.size() > 0) {
            int[] event;
            synchronized (events) {
                event = (int[]) events.elementAt(0);
                events.removeElementAt(0);
            }
            dispatch(event);
        }
        try {
            game.update();
            if (screens.current != null) {
                screens.current.update();
            }
        } catch (java.io.UnsupportedEncodingException e) {
        }
        // Cleared after the screens ran, so a press counts for one tick only.
        ScreenManager.lastAction = 0;
        // The exit waits until the battle's box has been seen open (step 2) and then closed.
        if (exitStep > 0) {
            if (!game.dialog.isDone()) {
                exitStep = 2;
            } else if (exitStep == 2) {
                exitGame();
            }
        }
    }

    private void dispatch(int[] event) {
        BaseScreen screen = screens.current;
        // Kinds 0 and 1 are a key pressed and released; 2 and 3 a touch at x, y.
        int action = event[0] < 2 ? screen.translateKey(event[1]) : 0;
        switch (event[0]) {
            case 0:
                ScreenManager.heldAction = action;
                // A key the dialog takes never reaches the screen, and lastAction stays 0.
                if (game.dialog.handleKey(action)) {
                    return;
                }
                ScreenManager.lastAction = action;
                screen.handleKey(event[1]);
                break;
            case 1:
                // A release clears the held action only when it is the one held.
                if (ScreenManager.heldAction == action) {
                    ScreenManager.heldAction = 0;
                }
                screen.keyReleased(event[1]);
                break;
            case 2:
                // Touches are ignored while a box is open; releases always pass.
                if (game.dialog.isDone()) {
                    screen.pointerPressed(event[1], event[2]);
                }
                break;
            default:
                screen.pointerReleased(event[1], event[2]);
                break;
        }
    }

    protected void paint(Graphics g) {
        synchronized (this) {
            // The clip is set again after the screen because a screen may leave its own; the
            // dialog is painted last so it lies on top.
            g.setClip(0, 0, 240, 320);
            if (screens.current != null) {
                screens.current.paintScreen(g);
            }
            g.setClip(0, 0, 240, 320);
            // The HUD shows only on the map in state 4.
            if (screens.current == screens.map && game.uiState == 4) {
                hud.paint(g);
            }
            game.dialog.paint(g);
        }
    }

    private void post(int kind, int a, int b) {
        // Called from the system's event thread while tick may be draining.
        synchronized (events) {
            events.addElement(new int[] {kind, a, b});
        }
    }

    protected void keyPressed(int keyCode) {
        post(0, keyCode, 0);
    }

    protected void keyReleased(int keyCode) {
        post(1, keyCode, 0);
    }

    protected void pointerPressed(int x, int y) {
        post(2, x, y);
    }

    protected void pointerReleased(int x, int y) {
        post(3, x, y);
    }

    /**
     * A new game starts from empty party, inventory and gold.
     */
    public void setFlag(boolean newGame) {
        if (newGame) {
            game.newGame();
        }
    }

    /**
     * Shows the help text (true) or the about text (false) in a message box.
     */
    public void showHelp(boolean help) {
        game.runCommand(new String[] {"info", GameUtils.messages[help ? 0 : 1]}, false);
    }

    /**
     * Ends the game; a battle first shows the message it has queued, and the game ends when that
     * box is closed.
     */
    public void exitGame() {
        // The first call during a battle only marks the exit; tick calls this again once the
        // message box has closed.
        if (screens.current == screens.fight && exitStep == 0) {
            exitStep = 1;
            return;
        }
        stop();
        Midlet.app.notifyDestroyed();
    }
}
