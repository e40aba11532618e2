/*
 * Holds a text split into lines by wrap() and paints them from line first downward inside a
 * clipped box, while scroll() moves first by one line. show() resets the scroll and rewraps, so it
 * must run before paint() or scroll() can use the box and the lines.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Text wrapped to a box, scrolled one line at a time.
 */
public final class TextPanel {
    private final Vector lines = new Vector();
    private int x;
    private int y;
    private int width;
    private int height;
    private int color;
    private int first;

    public void show(String text, int x, int y, int width, int height, int color, int anchor) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.color = color;
        first = 0;
        wrap(text, width, lines);
    }

    /**
     * Breaks text at "\n" (written as backslash and n, or a real line break) and where a line
     * would be wider than width.
     */
    static void wrap(String text, int width, Vector lines) {
        lines.removeAllElements();
        StringBuffer line = new StringBuffer();
        int i = 0;
        // Runs one step past the end and treats that step as a break, so the last partial line is
        // kept; an empty text gives one empty line.
        while (i <= text.length()) {
            boolean end = i == text.length();
            char c = end ? '\n' : text.charAt(i);
            // The extra i++ skips the n, so the two characters make one break.
            if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n') {
                c = '\n';
                i++;
            }
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
            } else {
                line.append(c);
                // On overflow the line is cut at its last space past index 0, which is dropped,
                // and the rest is carried on: "ab cd" overflowing on d emits "ab" and keeps "cd".
                // With no such space, only the last character is carried: "abcd" emits "abc" and
                // keeps "d".
                if (BaseScreen.textWidth(line.toString()) > width) {
                    String full = line.toString();
                    int space = full.lastIndexOf(' ');
                    int cut = space > 0 ? space : full.length() - 1;
                    lines.addElement(full.substring(0, cut));
                    line.setLength(0);
                    line.append(full.substring(space > 0 ? cut + 1 : cut));
                }
            }
            i++;
        }
    }

    public void scroll(int action) {
        // Rows that fit, rounded down; DOWN stops once the last line is in view.
        int visible = height / TextMetrics.fontHeight;
        if (action == Canvas.UP && first > 0) {
            first--;
        } else if (action == Canvas.DOWN && first + visible < lines.size()) {
            first++;
        }
    }

    public void paint(Graphics g) {
        g.setClip(x, y, width, height);
        g.setColor(color);
        int rowY = y;
        // Rows step by fontHeight; a partly fitting last row is cut by the clip.
        for (int i = first; i < lines.size() && rowY < y + height; i++) {
            BaseScreen.drawText(g, (String) lines.elementAt(i), x, rowY);
            rowY += TextMetrics.fontHeight;
        }
    }
}
