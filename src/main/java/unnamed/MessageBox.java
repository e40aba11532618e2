package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Info messages waiting to be read, shown one at a time; pendingCount counts the one shown too.
 * Style -1 puts the box in the middle of the screen, -2 at the bottom.
 */
public final class MessageBox {
    public int pendingCount;
    /** Per message: {text, style, ticks left or 0 to wait for a key}. */
    private final Vector messages = new Vector();
    private final Vector lines = new Vector();

    void add(String text, int style, int time) {
        // Tenths of a second become ticks at 16 per second: time 30 gives 48 ticks. Time 0 waits
        // for a key.
        messages.addElement(new Object[] {text, new Integer(style), new int[] {time * 16 / 10}});
        pendingCount = messages.size();
    }

    void clear() {
        messages.removeAllElements();
        pendingCount = 0;
    }

    /**
     * Closes the message shown.
     */
    void next() {
        if (messages.size() > 0) {
            messages.removeElementAt(0);
        }
        pendingCount = messages.size();
    }

    void tick() {
        if (messages.size() > 0) {
            int[] left = (int[]) ((Object[]) messages.elementAt(0))[2];
            // Only a timed message counts down. When it reaches 0 the message closes itself.
            if (left[0] > 0 && --left[0] == 0) {
                next();
            }
        }
    }

    void paint(Graphics g) {
        if (messages.size() == 0) {
            return;
        }
        Object[] message = (Object[]) messages.elementAt(0);
        // The text is wrapped again on every paint to 220 px, the 232 px frame less 6 px on each
        // side.
        TextPanel.wrap((String) message[0], 220, lines);
        // Adds 6 px of padding above and below the lines.
        int h = lines.size() * TextMetrics.fontHeight + 12;
        // Style -1 is centred. Any other style sits 24 px above the bottom, clear of the 20 px
        // toolbar.
        int y = ((Integer) message[1]).intValue() == -1 ? (320 - h) / 2 : 320 - h - 24;
        g.setClip(0, 0, 240, 320);
        GameUtils.drawFrame(g, 4, y, 232, h, GameUtils.gradientColors);
        g.setColor(GameUtils.titleColor);
        for (int i = 0; i < lines.size(); i++) {
            BaseScreen.drawText(g, (String) lines.elementAt(i), 10, y + 6 + i * TextMetrics.fontHeight);
        }
    }
}
