package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The boxes drawn over any screen: the message box and the choice box. While one is open it takes
 * the keys. As the list menu of the map it has an id and a type, and its rows end in a number
 * column of the width numberColumn gives.
 */
public final class Dialog {
    public MessageBox box = new MessageBox();
    private final SceneScreen owner;
    private String prompt;
    private String[] options;
    private int selected;
    private boolean choosing;
    private int id = -1;
    private final FontInfo column = new FontInfo(24);
    private final java.util.Vector lines = new java.util.Vector();

    Dialog(SceneScreen owner) {
        this.owner = owner;
    }

    public boolean isDone() {
        // Done only when no message is queued and no choice is open.
        return box.pendingCount == 0 && !choosing;
    }

    void choose(int id, String prompt, String[] options) {
        this.id = id;
        this.prompt = prompt;
        this.options = options;
        selected = 0;
        choosing = true;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return -1;
    }

    public Object numberColumn() {
        return column;
    }

    void tick() {
        box.tick();
    }

    /**
     * Confirm or back closes a message; in a choice up and down (or left and right) move and
     * confirm answers. False when no box is open.
     */
    boolean handleKey(int action) {
        // A message has priority over a choice and takes every key while it is open.
        if (box.pendingCount > 0) {
            if (action == -6 || action == -7 || action == Canvas.FIRE) {
                box.next();
            }
            return true;
        }
        if (!choosing) {
            return false;
        }
        if (action == Canvas.UP || action == Canvas.LEFT) {
            // Adding length - 1 keeps the result non-negative: with 3 options, up from 0 gives 2.
            selected = (selected + options.length - 1) % options.length;
        } else if (action == Canvas.DOWN || action == Canvas.RIGHT) {
            selected = (selected + 1) % options.length;
        } else if (action == -6 || action == Canvas.FIRE) {
            choosing = false;
            // The answer goes to both choice and result on the owner.
            owner.choice = selected;
            owner.result = selected;
        }
        return true;
    }

    void paint(Graphics g) {
        if (box.pendingCount > 0) {
            box.paint(g);
            return;
        }
        if (!choosing) {
            return;
        }
        int rowHeight = LevelTable.rowHeight;
        // The prompt is wrapped again on every paint into the reused lines vector; 180 is the text
        // width inside the 200-wide frame.
        TextPanel.wrap(prompt, 180, lines);
        int top = lines.size() * TextMetrics.fontHeight + 8;
        int h = top + options.length * rowHeight + 8;
        // Centred on the 320-pixel screen: 2 prompt lines of 16 give top 40, and 3 rows of 20 make
        // h 108, so y is 106.
        int y = (320 - h) / 2;
        g.setClip(0, 0, 240, 320);
        GameUtils.drawFrame(g, 20, y, 200, h, GameUtils.gradientColors);
        g.setColor(GameUtils.titleColor);
        for (int i = 0; i < lines.size(); i++) {
            BaseScreen.drawText(g, (String) lines.elementAt(i), 30, y + 6 + i * TextMetrics.fontHeight);
        }
        BaseScreen current = owner.screenShown();
        for (int i = 0; i < options.length; i++) {
            int rowY = y + 6 + top + i * rowHeight;
            if (i == selected) {
                g.setColor(0x80A0E0);
                g.drawRect(28, rowY - 2, 183, rowHeight - 2);
            }
            // An Overlay screen may draw a row itself; when it declines, the label is centred in
            // the 180-pixel width.
            if (!(current instanceof Overlay) || !((Overlay) current).drawListItem(g, options[i], 30, rowY)) {
                g.setColor(GameUtils.titleColor);
                BaseScreen.drawText(g, options[i], 30 + (180 - BaseScreen.textWidth(options[i])) / 2, rowY);
            }
        }
    }
}
