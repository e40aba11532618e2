package unnamed;

/**
 * Width of the number column at the right of a list menu's rows.
 */
public final class FontInfo {
    private final int width;

    /**
     * Fixed at construction; Dialog passes 24.
     */
    public FontInfo(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }
}
