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

    /**
     * Draws the gold right-aligned in the right part of the toolbar, the 20 px strip at the
     * bottom of the screen.
     */
    public void paint(Graphics g) {
        // The strip holds 12 cells, so each digit cell is a twelfth of the image width.
        ImageLoader.preload("system_11", 12);
        int height = ImageLoader.getTileSet("system_11").getTileHeight();
        // y = 310 - height / 2, so a 12 px tall digit strip gives y 304.
        GameUtils.drawNumber(g, "system_11", 186, 310 - height / 2, values[1], false, false);
    }
}
