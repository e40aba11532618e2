package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Values shown on the map's toolbar; slot 1 is the party's gold.
 */
public final class Hud {
    private final int[] values = new int[4];

    public void setValue(int slot, int value) {
        values[slot] = value;
    }

    public int getValue(int slot) {
        return values[slot];
    }

    public void paint(Graphics g) {
        GameUtils.drawNumber(g, "system_11", 236, 304, values[1], false, false);
    }
}
