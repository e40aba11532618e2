package unnamed;

/**
 * Knows the screens and which one is shown: 0 title, 1 in-game menu, 3 battle, 4 map. Its static
 * part holds the input of the current tick, which reset() clears so a key acts only once.
 */
public final class ScreenManager {
    /** Game action of the key pressed in this tick, 0 when none. */
    static int lastAction;
    /** Game action of the key held down, 0 when none. */
    static int heldAction;

    public int sceneId = -1;
    public int subId;
    public BaseScreen current;
    public final MapCanvas map = new MapCanvas();
    public final FightScreen fight = new FightScreen();
    private final GameContext context;

    public ScreenManager(GameContext context) {
        this.context = context;
    }

    /**
     * Cleared after every screen switch, so the key that caused the switch does not act again on
     * the new screen.
     */
    public static void reset() {
        lastAction = 0;
        heldAction = 0;
    }

    /**
     * Leaves the current screen and enters the one with the given id; the title is built anew each
     * time, since it reads the game-over flag when it is made. The ids change only after the new
     * screen is loaded, so it can still see where it was entered from; the key that led here does
     * not act on it.
     */
    public void switchTo(int id, int sub) {
        BaseScreen next;
        // Ids other than 0, 1 and 3, 2 included, all show the map.
        switch (id) {
            case 0:
                next = new MenuScreen();
                break;
            case 1:
                next = context.menuScreen;
                break;
            case 3:
                next = fight;
                break;
            default:
                next = map;
                break;
        }
        // Re-entering the screen already shown only changes subId: nothing is unloaded or
        // reloaded, and the input of this tick is kept.
        if (next == current) {
            subId = sub;
            return;
        }
        BaseScreen old = current;
        current = next;
        // Set before loadScreen so the screen can reach the game while it loads.
        next.context = context;
        if (old != null) {
            old.unload();
        }
        next.loadScreen();
        sceneId = id;
        subId = sub;
        reset();
    }

    /**
     * Saves the game in slot 1, as the in-game menu does.
     */
    public void saveProgress() {
        context.game.saveGame(1, context.player.saveData);
    }
}
