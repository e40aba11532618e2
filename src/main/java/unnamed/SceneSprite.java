package unnamed;

/**
 * An actor on the map at pixel x, y (top left of its 24 px cell), drawn with its animation and
 * moved by its controller.
 */
public final class SceneSprite {
    public int id;
    public String spriteName;
    public int x;
    public int y;
    public int width = 24;
    public int height = 24;
    public boolean visible = true;
    public boolean active = true;
    public SpriteAnim animation;
    public SpriteController controller;
    public int bubbleFrame = -1;
    public int bubbleDelay;
    /** Direction of the step under way (1 up, 6 down, 2 left, 5 right), 0 standing. */
    public int moveState;
    /** Script an NPC runs when the player faces it and presses FIRE; -1 none. */
    public int trigger = -1;

    /**
     * Drops only the controller; the animation and its image are kept until freeAnimation is
     * called.
     */
    public void dispose() {
        controller = null;
    }

    public void freeAnimation() {
        // The field is cleared after release, so a second call does nothing.
        if (animation != null) {
            animation.release();
            animation = null;
        }
    }
}
