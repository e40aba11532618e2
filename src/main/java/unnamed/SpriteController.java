package unnamed;

/**
 * What moves an actor on the map each tick.
 */
public interface SpriteController {
    /**
     * Called once per map tick with the actor this controller belongs to.
     */
    void update(SceneSprite sprite);
}
