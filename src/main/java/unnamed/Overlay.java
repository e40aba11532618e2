package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Hooks a screen offers to the menu drawing: paintMenu returns true when the screen drew the menu
 * highlight itself, drawListItem true when it drew the row itself.
 */
public interface Overlay {
    /**
     * Returning true stops MenuRenderer from drawing its rows at all.
     */
    boolean paintMenu(Graphics g);

    boolean drawListItem(Graphics g, Object item, int x, int y);
}
