package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation read from a .sp2 file and drawn from the image basePath + ".png". Frames are
 * numbered in file order and carry their own layout points and rectangles; an action is a list
 * of frames, each shown for some ticks. The format is described in the README.
 */
public final class SpriteAnim {
    /** Per frame: source x, y, w, h in the image, draw offset x, y, hit mark, flash code. */
    private int[][] frames;
    private int[][][] points;
    private int[][][] rects;
    /** Per action: frame number and ticks, pairs. */
    private int[][] actions;
    private Image image;
    private int action;
    private int step;
    private int tick;
    private int steps;
    private boolean finished;

    public SpriteAnim(String sp2Path, String basePath) {
        Vector frameList = new Vector();
        Vector pointList = new Vector();
        Vector rectList = new Vector();
        Vector actionList = new Vector();
        try {
            InputStream in = getClass().getResourceAsStream(sp2Path);
            Vector lines = GameUtils.readLines(in);
            for (int i = 0; i < lines.size(); i++) {
                String[] fields = (String[]) lines.elementAt(i);
                // The first field names the kind of line, so each int array holds the rest. For
                // example, "a 3 2 4 1" gives {3, 2, 4, 1}.
                int[] values = new int[fields.length - 1];
                for (int j = 1; j < fields.length; j++) {
                    values[j - 1] = Integer.parseInt(fields[j]);
                }
                char kind = fields[0].charAt(0);
                if (kind == 'f') {
                    frameList.addElement(values);
                    pointList.addElement(new Vector());
                    rectList.addElement(new Vector());
                } else if (kind == 'p') {
                    ((Vector) pointList.lastElement()).addElement(values);
                } else if (kind == 'r') {
                    ((Vector) rectList.lastElement()).addElement(values);
                } else if (kind == 'a') {
                    actionList.addElement(values);
                }
            }
            // Loaded after parsing, so a bad .sp2 line also leaves the image unloaded.
            image = Image.createImage(basePath + ".png");
        } catch (Exception e) {
        }
        // The tables are always built, empty at worst, so no lookup meets a null array.
        frames = new int[frameList.size()][];
        frameList.copyInto(frames);
        points = table(pointList);
        rects = table(rectList);
        actions = new int[actionList.size()][];
        actionList.copyInto(actions);
    }

    private static int[][][] table(Vector perFrame) {
        int[][][] result = new int[perFrame.size()][][];
        for (int i = 0; i < result.length; i++) {
            Vector list = (Vector) perFrame.elementAt(i);
            result[i] = new int[list.size()][];
            list.copyInto(result[i]);
        }
        return result;
    }

    /**
     * Selects an action and starts it from its first frame.
     */
    public void setFrame(int action) {
        this.action = action;
        restart();
    }

    public void restart() {
        step = 0;
        tick = 0;
        finished = false;
        // Counted here too, so currentValue changes when an action is (re)started, not only when a
        // frame changes.
        ++steps;
    }

    public int animIndex() {
        return action;
    }

    /**
     * Number of the frame shown now.
     */
    public int frame() {
        // An unknown or empty action shows frame 0.
        if (action >= actions.length || actions[action].length == 0) {
            return 0;
        }
        // Actions hold frame, ticks pairs. For {3, 2, 4, 1}: frame 3 for 2 ticks, frame 4 for 1,
        // then frame 3 again.
        return actions[action][step * 2];
    }

    /**
     * One tick: after the frame's ticks the next frame shows; after the last one the action
     * starts again and counts as played through.
     */
    public void advance() {
        if (action >= actions.length || actions[action].length == 0) {
            finished = true;
            return;
        }
        int[] list = actions[action];
        // A ticks value of 0 or 1 still shows the frame for one tick.
        if (++tick >= list[step * 2 + 1]) {
            tick = 0;
            ++steps;
            if (++step * 2 >= list.length) {
                step = 0;
                // finished stays true while the action keeps looping, until setFrame or restart
                // clears it.
                finished = true;
            }
        }
    }

    public void update() {
        advance();
    }

    /**
     * Changes each time another frame is shown, so a caller acts once per shown frame.
     */
    public int currentValue() {
        return steps;
    }

    public boolean isFinished() {
        return finished;
    }

    private int value(int[][][] table, int frame, int index, int field) {
        if (frame < 0 || frame >= table.length || index >= table[frame].length) {
            return 0;
        }
        return table[frame][index][field];
    }

    public int offsetX(int frame, int index) {
        return value(points, frame, index, 0);
    }

    public int offsetY(int frame, int index) {
        return value(points, frame, index, 1);
    }

    public int anchorX(int frame, int index) {
        return value(rects, frame, index, 0);
    }

    public int anchorY(int frame, int index) {
        return value(rects, frame, index, 1);
    }

    public int width(int frame, int index) {
        return value(rects, frame, index, 2);
    }

    public int height(int frame, int index) {
        return value(rects, frame, index, 3);
    }

    /**
     * Takes a byte, so only frames 0..127 can report a hit mark or flash.
     */
    public int hitAt(byte frame) {
        return frame >= 0 && frame < frames.length ? frames[frame][6] : 0;
    }

    /**
     * 0 when the frame has no flash, else the flash colour row plus one.
     */
    public int flashAt(byte frame) {
        return frame >= 0 && frame < frames.length ? frames[frame][7] : 0;
    }

    public int getWidth() {
        int f = frame();
        return f < frames.length ? frames[f][2] : 0;
    }

    public void draw(Graphics g, int x, int y) {
        drawFrame(g, frame(), x, y);
    }

    /**
     * Draws the first frame of another action, for sheets whose actions are alternatives.
     */
    public void draw(Graphics g, int otherAction, int x, int y) {
        if (otherAction < actions.length && actions[otherAction].length > 0) {
            drawFrame(g, actions[otherAction][0], x, y);
        }
    }

    private void drawFrame(Graphics g, int f, int x, int y) {
        // A frame with zero width is an empty frame and draws nothing.
        if (image == null || f >= frames.length || frames[f][2] <= 0) {
            return;
        }
        int[] d = frames[f];
        ImageUtil.drawTile(g, image, x + d[4], y + d[5], d[0], d[1], d[2], d[3]);
    }

    /**
     * Draws the current frame at each x, y pair and reports whether the action has played
     * through.
     */
    public boolean drawAndHit(Graphics g, int[] positions) {
        // A trailing odd value in positions is ignored.
        for (int i = 0; i + 1 < positions.length; i += 2) {
            draw(g, positions[i], positions[i + 1]);
        }
        // Reports the state left by the last advance; drawing itself does not advance.
        return finished;
    }

    public void release() {
        // Frame tables stay; only drawing stops.
        image = null;
    }
}
