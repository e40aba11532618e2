package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Shared settings, tables and drawing helpers.
 */
public final class GameUtils {
    /** Skinned title menu x and y offsets; the skin is used only when both are non-zero. */
    public static int skinMenuX;
    public static int skinMenuY;
    /** Unskinned title menu x and y offsets, 0 for the centred position. */
    public static int plainMenuX;
    public static int plainMenuY;
    /** Step between the skinned title rows. */
    public static int skinRowStep = 30;
    /** Alpha of the map's colour overlay and its R, G, B. */
    public static int overlayAlpha = 128;
    public static int[] overlayColor = {0, 0, 0};
    public static int volume = 5;
    /** Volume kept when a settings screen is entered, restored on cancel. */
    public static int defaultVolume = 5;
    /** Speech bubbles over map actors; each action is one bubble. */
    public static SpriteAnim speechBubbles;
    public static boolean gameOver;
    /** Top and bottom colour of frames and buttons. */
    public static int[] gradientColors = {0x6080C0, 0x203060};
    /** Steps before the next encounter are randomInt(encounterStepsRange) + encounterStepsMin. */
    public static int encounterStepsMin = 6;
    public static int encounterStepsRange = 10;
    /** Flee chance in percent. */
    public static int fleeChance = 50;
    /** Highest level there is. */
    public static int maxLevel = 30;
    /** Text table: 0 help, 1 about, 25 bad save, 41 gold purchase prompt. */
    public static String[] messages = new String[64];
    /** Number of equipment slots. */
    public static int equipSlotCount = 5;
    public static int spriteHeight = 24;
    /** [2] is the background of message panels. */
    public static int[] panelColors = {0, 0, 0x202040};
    public static int titleColor = 0xFFFFFF;

    private static final Random random = new Random();

    public static Image loadImage(String path) {
        return ImageLoader.loadImage(path);
    }

    public static void clearCache() {
        ImageLoader.clear();
        System.gc();
    }

    public static int nextRandom(int n) {
        // >>> 1 clears the sign bit before %, so the result is 0..n-1. n must be positive; 0
        // throws ArithmeticException.
        return (random.nextInt() >>> 1) % n;
    }

    public static int nextRandomPositive(int n) {
        // n of 0 or less gives 0 instead of dividing by zero.
        return n <= 0 ? 0 : nextRandom(n);
    }

    public static int randomInt(int n) {
        return nextRandomPositive(n);
    }

    public static int randomRange(int min, int maxExclusive) {
        // maxExclusive at or below min gives min.
        return min + nextRandomPositive(maxExclusive - min);
    }

    public static int parseValue(String text) {
        // Spaces around a number are allowed; anything else throws NumberFormatException.
        return Integer.parseInt(text.trim());
    }

    public static int sign(int value) {
        return value > 0 ? 1 : value < 0 ? -1 : 0;
    }

    /**
     * Reads a UTF-8 text resource as lines of tab-separated fields; blank lines and lines
     * starting with '#' are skipped.
     */
    public static Vector readLines(InputStream in) throws java.io.IOException {
        Vector lines = new Vector();
        // Decoding as UTF-8 keeps non-ASCII text in the tables intact.
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        StringBuffer line = new StringBuffer();
        int c;
        do {
            c = reader.read();
            // End of stream also ends a line, so a last line without a newline still counts.
            if (c == '\n' || c == -1) {
                String text = line.toString().trim();
                line.setLength(0);
                // Trimming happens first, so '#' after leading spaces still marks a comment.
                // Trimming also drops trailing tabs, so an empty last field is absent rather than
                // "".
                if (text.length() > 0 && text.charAt(0) != '#') {
                    lines.addElement(split(text, '\t'));
                }
            } else if (c != '\r') {
                line.append((char) c);
            }
        } while (c != -1);
        reader.close();
        return lines;
    }

    public static Vector readLines(String path) throws java.io.IOException {
        return readLines(GameUtils.class.getResourceAsStream(path));
    }

    public static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        // Empty fields inside a line are kept: "a\t\tb" gives a, "" and b.
        while ((end = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Comma-separated numbers; an empty field gives an empty array.
     */
    public static int[] parseInts(String text) {
        // An empty field inside, as in "1,,2", throws.
        String[] parts = text.length() == 0 ? new String[0] : split(text, ',');
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = parseValue(parts[i]);
        }
        return values;
    }

    public static short[] parseShorts(String text) {
        int[] values = parseInts(text);
        short[] result = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            // Values outside the short range are truncated by the cast.
            result[i] = (short) values[i];
        }
        return result;
    }

    /**
     * Fills a menu list with buttons; opens[i], when given, is the list the button opens.
     */
    public static void addButtons(Vector target, String[] labels, int[] opens) {
        for (int i = 0; i < labels.length; i++) {
            // Each entry is {label, list number as text}, "0" when no list is given.
            target.addElement(new String[] {labels[i], String.valueOf(opens == null ? 0 : opens[i])});
        }
    }

    /**
     * Sends the full-recovery SMS; true when it was sent.
     */
    public static boolean checkCheatCode() {
        return SmsChannel.send("state -1 -1");
    }

    /**
     * Stores the sound choice (1 on, 0 off) and the volume; with save false nothing is written.
     */
    public static void saveSettings(boolean save, GameContext context, int soundOn) {
        if (!save) {
            return;
        }
        try {
            // The store is created when missing; it holds a single record.
            RecordStore store = RecordStore.openRecordStore("settings", true);
            // Byte 0 is the sound choice, byte 1 the volume.
            byte[] record = {(byte) soundOn, (byte) volume};
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, 2);
            } else {
                // Record ids start at 1, so the first record added is record 1.
                store.setRecord(1, record, 0, 2);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the saved sound choice and volume; with saved settings the sound prompt is skipped.
     */
    static void loadSettings(GameContext context) {
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                volume = record[1];
                context.sound.setMuted(record[0] == 0);
                // launchMode 1 marks that settings were found.
                context.launchMode = 1;
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        // Runs even when reading failed, with the default 5. The 0..9 volume is scaled by ten, so
        // 5 becomes 50.
        context.sound.setVolume(volume * 10);
    }

    public static void drawText(Graphics g, String text, int x, int y) {
        BaseScreen.drawText(g, text, x, y);
    }

    public static int stringWidth(String text) {
        return BaseScreen.textWidth(text);
    }

    /**
     * A frame filled top to bottom from colors[0] to colors[1], with a light border; like a cell
     * it is drawn under a clip of its own, and the clip is then the whole screen.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h, int[] colors) {
        // The clip confines the gradient to the frame and is then the whole screen, so a clip the
        // caller had set is lost.
        g.setClip(x, y, w, h);
        for (int i = 0; i < h; i++) {
            // Row i mixes the two colours in proportion; row 0 is colors[0], and the bottom row
            // stops one step short of colors[1]. Red from 0x60 to 0x20 with h 4, row 2: (96*2 +
            // 32*2) / 4 = 64.
            g.setColor(mix(colors[0], colors[1], i, h));
            g.drawLine(x, y + i, x + w - 1, y + i);
        }
        g.setColor(0xC0C0C0);
        g.drawRect(x, y, w - 1, h - 1);
        g.setClip(0, 0, 240, 320);
    }

    public static void drawFrameWithColors(Graphics g, int x, int y, int w, int h, int argbColor) {
        g.setClip(x, y, w, h);
        // The alpha bits are dropped, so the fill is opaque.
        g.setColor(argbColor & 0xFFFFFF);
        g.fillRect(x, y, w, h);
        g.setColor(0xC0C0C0);
        g.drawRect(x, y, w - 1, h - 1);
        g.setClip(0, 0, 240, 320);
    }

    private static int mix(int a, int b, int i, int n) {
        int r = ((a >> 16 & 255) * (n - i) + (b >> 16 & 255) * i) / n;
        int gr = ((a >> 8 & 255) * (n - i) + (b >> 8 & 255) * i) / n;
        int bl = ((a & 255) * (n - i) + (b & 255) * i) / n;
        return r << 16 | gr << 8 | bl;
    }

    /**
     * Nine bars of rising height, as many filled as the volume (0..9), under their title on a
     * panel just large enough for them, centred below the in-game menu's settings title.
     */
    public static void drawVolumeBar(Graphics g) {
        // The 136-wide panel is centred on the 240-pixel screen: 120 - 68 = 52 to 188.
        int x = 120 - 68;
        int y = 110;
        g.setColor(0);
        g.fillRect(x, y, 136, TextMetrics.fontHeight + 54);
        g.setColor(titleColor);
        String title = "Âm lượng";
        drawText(g, title, (240 - stringWidth(title)) / 2, y + 4);
        for (int i = 0; i < 9; i++) {
            // Heights 8 to 40 with their bottoms level; 9 bars 10 wide, every 14 pixels, take 130
            // of the 136.
            int h = 8 + i * 4;
            // Volume 5 fills the first five bars.
            g.setColor(i < volume ? 0x40C040 : 0x404040);
            g.fillRect(x + 8 + i * 14, y + TextMetrics.fontHeight + 48 - h, 10, h);
        }
    }

    /**
     * Draws text made of the sheet's glyphs '0'..'<' (one cell each) from x.
     */
    public static void drawDigitText(Graphics g, Image sheet, String text, int x, int y, int cellW, int cellH) {
        for (int i = 0; i < text.length(); i++) {
            // Cell is the offset from '0': digits are cells 0..9, ':' is 10, ';' 11, '<' 12.
            int cell = text.charAt(i) - '0';
            ImageUtil.drawTile(g, sheet, x + i * cellW, y, cell * cellW, 0, cellW, cellH);
        }
    }

    public static void drawDigitPair(Graphics g, Image sheet, String left, String right, int x, int y, int cellW, int cellH) {
        drawDigitText(g, sheet, left + ":" + right, x, y, cellW, cellH);
    }

    /**
     * "value:max" from x.
     */
    public static void drawDigits(Graphics g, Image sheet, int value, int max, int x, int y, int cellW, int cellH) {
        drawDigitText(g, sheet, value + ":" + max, x, y, cellW, cellH);
    }

    /**
     * A number from x (anchor 20) or ending at x (anchor 24).
     */
    public static void drawAlignedDigits(Graphics g, Image sheet, int value, int x, int y, int cellW, int cellH, int anchor) {
        String text = String.valueOf(value);
        // Anchor 24 includes Graphics.RIGHT: 123 in 6-pixel cells moves x left by 18.
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= text.length() * cellW;
        }
        drawDigitText(g, sheet, text, x, y, cellW, cellH);
    }

    /**
     * A number in the bitmap font fontKey (glyphs 0-9); from x when fromLeft, else ending at x;
     * bold draws it twice one pixel apart.
     */
    public static void drawNumber(Graphics g, String fontKey, int x, int y, int value, boolean fromLeft, boolean bold) {
        ImageLoader.preload(fontKey, 12);
        TileSet font = ImageLoader.getTileSet(fontKey);
        String text = String.valueOf(value);
        int w = font.getTileWidth();
        if (!fromLeft) {
            x -= text.length() * w;
        }
        for (int i = 0; i < text.length(); i++) {
            // '-' uses cell 11; the preload above reserves 12 cells.
            int cell = text.charAt(i) == '-' ? 11 : text.charAt(i) - '0';
            font.drawTile(g, cell, x + i * w, y);
            if (bold) {
                // Bold draws the same cell again one pixel to the right.
                font.drawTile(g, cell, x + i * w + 1, y);
            }
        }
    }

    /**
     * Draws the item's icon cell from /system/10.png at x, y and returns {x, y, width used}.
     */
    public static int[] drawItemIcon(Graphics g, int x, int y, Item item) {
        ImageLoader.preload("system_10", 15);
        TileSet icons = ImageLoader.getTileSet("system_10");
        icons.drawTile(g, item.icon, x, y);
        // The width used is the icon's width plus a 2-pixel gap.
        return new int[] {x, y, icons.getTileWidth() + 2};
    }

    /**
     * Name of the image an effect animation is drawn from: each effect has its own, /ani/<id>.png.
     */
    public static String findSpriteName(String animId) {
        // The id is returned unchanged.
        return animId;
    }
}
