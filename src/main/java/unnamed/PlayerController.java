package unnamed;

/**
 * Walks the player with the arrow keys, one 24 px tile at a time.
 */
final class PlayerController implements SpriteController {
    private final GameContext context;

    PlayerController(GameContext context) {
        this.context = context;
    }

    public void update(SceneSprite sprite) {
    }
}
