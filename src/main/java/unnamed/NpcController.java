package unnamed;

/**
 * Keeps an NPC standing on its tile, turned toward the player when the player is next to it, so
 * it faces whoever talks to it.
 */
final class NpcController implements SpriteController {
    private final MapCanvas map;

    NpcController(MapCanvas map) {
        this.map = map;
    }

    public void update(SceneSprite npc) {
        SceneSprite player = map.findActor(0);
        int dx = (player.x + 12) / 24 - npc.x / 24;
        int dy = (player.y + 12) / 24 - npc.y / 24;
        if (Math.abs(dx) + Math.abs(dy) != 1) {
            return;
        }
        int action = dy > 0 ? 0 : dx < 0 ? 1 : dx > 0 ? 2 : 3;
        if (npc.animation.animIndex() != action) {
            npc.animation.setFrame(action);
        }
    }
}
