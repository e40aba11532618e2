package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Loads one image from the resources.
 */
public final class ImageLoader2 {
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException(path);
        }
    }
}
