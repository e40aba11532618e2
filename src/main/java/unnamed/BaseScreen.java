package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;

/**
 * A screen the engine shows: GameContext calls loadScreen when it is entered, update and
 * paintScreen each tick, the input methods for keys and touch, and unload when it is left.
 */
public abstract class BaseScreen {
    public GameContext context;

    public void loadScreen() {
    }

    public void unload() {
    }

    public void update() throws UnsupportedEncodingException {
    }

    public void paintScreen(Graphics g) {
    }

    /**
     * Receives the raw key code; dispatch has already offered the translated action to the dialog.
     */
    public void handleKey(int keyCode) {
    }

    public void keyReleased(int keyCode) {
    }

    public void pointerPressed(int x, int y) {
    }

    public void pointerReleased(int x, int y) {
    }

    /**
     * The soft keys -6 and -7 pass through; every other key becomes its game action (UP 1, LEFT 2,
     * RIGHT 5, DOWN 6, FIRE 8), 0 when it has none.
     */
    protected int translateKey(int keyCode) {
        // Soft keys are checked before getGameAction, which throws IllegalArgumentException for a
        // code it does not know; that gives 0.
        if (keyCode == -6 || keyCode == -7) {
            return keyCode;
        }
        try {
            return context.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    public static void drawText(Graphics g, String text, int x, int y) {
        // The font is set on every call, so callers need not set it.
        g.setFont(TextMetrics.font);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static int textWidth(String text) {
        return TextMetrics.font.stringWidth(text);
    }
}
