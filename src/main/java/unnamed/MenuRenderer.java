/*
 * Paints the background across the 240x320 screen, then lets the owner take over; otherwise it
 * stacks the rows of the cursor's current list. setup and setPosition must run before paint, which
 * reads background, cursor and position.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a menu over its background: the owner paints the highlight of its main list itself
 * (paintMenu); other lists are drawn here as rows, each offered to drawListItem first.
 */
public final class MenuRenderer {
    private final Overlay owner;
    private Image background;
    private MenuCursor cursor;
    private int menuX;
    private int menuY;

    public MenuRenderer(Overlay owner) {
        this.owner = owner;
    }

    public void setup(Image background, Image menuImage, MenuCursor cursor, boolean useSkin) {
        this.background = background;
        this.cursor = cursor;
    }

    public void setPosition(int menuX, int menuY) {
        this.menuX = menuX;
        this.menuY = menuY;
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (owner.paintMenu(g)) {
            return;
        }
        Vector rows = cursor.lists[cursor.state];
        // Each row gets 8 px beyond the font height, and its highlight frame is 2 px shorter,
        // which leaves a gap between rows.
        int rowHeight = TextMetrics.fontHeight + 8;
        // The last row sits at menuY and earlier rows stack above it: with 3 rows and a 24 px
        // rowHeight, the first row starts at menuY - 48.
        int y = menuY - (rows.size() - 1) * rowHeight;
        for (int i = 0; i < rows.size(); i++, y += rowHeight) {
            Object row = rows.elementAt(i);
            if (owner.drawListItem(g, row, menuX, y)) {
                continue;
            }
            // Rows keep a menuX margin on each side, and the label is centred within that width.
            int w = 240 - 2 * menuX;
            if (i == cursor.depth) {
                GameUtils.drawFrame(g, menuX, y, w, rowHeight - 2, GameUtils.gradientColors);
            }
            String label = ((String[]) row)[0];
            g.setColor(GameUtils.titleColor);
            BaseScreen.drawText(g, label, menuX + (w - BaseScreen.textWidth(label)) / 2, y + 3);
        }
    }
}
