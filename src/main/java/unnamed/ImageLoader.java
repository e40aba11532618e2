package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Cache of tile sets by key; the key "a_b" names the image /a/b.png.
 */
public final class ImageLoader {
    private static final Hashtable cache = new Hashtable();

    /**
     * Splits at the first '_': "system_11" gives /system/11.png. A key with no '_' throws
     * StringIndexOutOfBoundsException.
     */
    static String path(String key) {
        int split = key.indexOf('_');
        return "/" + key.substring(0, split) + "/" + key.substring(split + 1) + ".png";
    }

    /**
     * Loads the image of key as one whole tile.
     */
    public static void preload(String key) {
        preload(key, 1);
    }

    /**
     * Loads the image of key as a strip of cells glyphs.
     */
    public static void preload(String key, int cells) {
        // Only the first call for a key loads. A later call with another cell count keeps the
        // first tile set.
        if (cache.get(key) == null) {
            Image image = loadImage(path(key));
            // The cell width is the image width divided by cells, rounded down. The cell height is
            // the whole image.
            cache.put(key, new TileSet(image, image.getWidth() / cells, image.getHeight()));
        }
    }

    public static void loadTileSet(String key, int tileWidth, int tileHeight) {
        if (cache.get(key) == null) {
            cache.put(key, new TileSet(loadImage(path(key)), tileWidth, tileHeight));
        }
    }

    /**
     * Loads one image from the resources.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (java.io.IOException e) {
            // A missing resource comes out as an unchecked IllegalArgumentException carrying the
            // path.
            throw new IllegalArgumentException(path);
        }
    }

    public static TileSet getTileSet(String key) {
        // Returns null for a null key or for a key not yet loaded.
        return key == null ? null : (TileSet) cache.get(key);
    }

    public static void release(String key) {
        if (key != null) {
            cache.remove(key);
        }
    }

    static void clear() {
        cache.clear();
    }
}
