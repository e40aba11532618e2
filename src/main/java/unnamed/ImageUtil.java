package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Image drawing with flips, cut-outs and a translucent screen fill.
 */
public final class ImageUtil {
    /**
     * transform 8192 flips horizontally, 16384 vertically and 24576 both.
     */
    public static void drawImage(Graphics g, Image image, int x, int y, int transform) {
        // Any transform other than the three listed draws the image unflipped.
        int t = Sprite.TRANS_NONE;
        if (transform == 8192) {
            t = Sprite.TRANS_MIRROR;
        } else if (transform == 16384) {
            // A mirror plus a half turn is a vertical flip. A half turn alone flips both ways.
            t = Sprite.TRANS_MIRROR_ROT180;
        } else if (transform == 24576) {
            t = Sprite.TRANS_ROT180;
        }
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), t, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the w x h cut-out at srcX, srcY of image at x, y under a clip of its own, then opens
     * the clip to the whole screen again, as the screens expect of a drawn cell.
     */
    public static void drawTile(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h) {
        g.setClip(x, y, w, h);
        g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        // Resets the clip to the whole 240x320 screen, not to the clip the caller had.
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Covers the 240x320 screen with the current colour at the given alpha (0..255).
     */
    public static void fillTranslucent(Graphics g, int alpha) {
        // One 240x8 band is reused for all 40 bands, so the buffer is 1920 ints, not 76800.
        int[] row = new int[240 * 8];
        // The alpha goes in the top byte: alpha 128 on white gives 0x80FFFFFF.
        int argb = alpha << 24 | g.getColor() & 0xFFFFFF;
        for (int i = 0; i < row.length; i++) {
            row[i] = argb;
        }
        g.setClip(0, 0, 240, 320);
        for (int y = 0; y < 320; y += 8) {
            // processAlpha is true, so each band blends with what is already drawn.
            g.drawRGB(row, 0, 240, 0, y, 240, 8, true);
        }
    }
}
