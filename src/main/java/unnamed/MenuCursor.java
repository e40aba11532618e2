package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Cursor over a menu's lists: state is the list shown, depth the highlighted entry in it. A
 * confirm on an entry that opens another list moves there; on any other entry the cursor reaches
 * level 2, a choice. The back key returns to list row, entry col.
 */
public final class MenuCursor {
    final Vector[] lists;
    public int state = 1;
    public int depth;
    public int row = 1;
    public int col;

    public MenuCursor(Vector[] lists) {
        this.lists = lists;
    }

    public void move(int delta) {
        int size = lists[state].size();
        if (size > 0) {
            // Wraps both ways: with size 5, depth 0 and delta -1 it gives 4. Adding size keeps the
            // sum non-negative for delta down to -size.
            depth = (depth + delta + size) % size;
        }
    }

    /**
     * Takes the key of this tick: 2 when it chose the highlighted entry, else 1.
     */
    public int getLevel() {
        // Reads and clears the key, so a second call in the same tick sees no key.
        int action = ScreenManager.lastAction;
        ScreenManager.lastAction = 0;
        if (action == -6 || action == Canvas.FIRE) {
            // Field 1 of an entry is the list it opens, 0 for none.
            int opens = Integer.parseInt(((String[]) lists[state].elementAt(depth))[1]);
            if (opens == 0 || lists[opens] == null) {
                return 2;
            }
            row = state;
            col = depth;
            state = opens;
            depth = 0;
        } else if (action == -7 && state != row) {
            state = row;
            depth = col;
        }
        return 1;
    }
}
