/*
 * Turns a cell number into its source rectangle in one image and draws it through
 * ImageUtil.drawTile; the column count is fixed from the image width when built.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A grid of equally sized cells cut from one image; cell n is counted row by row from 0.
 */
public final class TileSet {
    public Image image;
    private final int tileWidth;
    private final int tileHeight;
    private final int columns;

    public TileSet(Image image, int tileWidth, int tileHeight) {
        this.image = image;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        // At least 1, so drawTile never divides by zero when the image is narrower than a tile.
        this.columns = Math.max(1, image.getWidth() / tileWidth);
    }

    public void drawTile(Graphics g, int index, int x, int y) {
        // With 3 columns of 16 by 16 px, cell 7 is column 1, row 2: source x 16, y 32.
        ImageUtil.drawTile(g, image, x, y, index % columns * tileWidth, index / columns * tileHeight, tileWidth, tileHeight);
    }

    public void draw(Graphics g, int x, int y) {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public int getTileWidth() {
        return tileWidth;
    }

    public int getTileHeight() {
        return tileHeight;
    }
}
