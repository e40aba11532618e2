package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Sizes of the phone font all text is drawn with.
 */
public final class TextMetrics {
    /**
     * Read once when the class loads; every size below is taken from it then.
     */
    static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /** Height of one text line. */
    public static int fontHeight = font.getHeight();
    /** Step between wrapped lines. */
    public static int lineHeight = font.getHeight() + 2;
    /** A letter's advance, used to place text one character at a time and to wrap it. */
    public static int charWidth = font.charWidth('n') + 1;
    /** Half the width of a two-letter soft-key label. */
    public static int sidePadding = font.charWidth('m');
}
