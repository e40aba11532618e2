package unnamed;

import java.io.DataInputStream;

/**
 * Puts a map on the MapCanvas: reads /mapdata/<mapId>.map, loads its tile set and places the
 * player; then the map's own script, trigger 1000 + mapId, places the rest.
 */
final class MapLoader {
    static void load(GameContext context, int mapId, String mapName, int tileX, int tileY) {
        MapCanvas map = context.screens.map;
        // Each actor of the old map releases its sprite and animation before the list is emptied.
        for (int i = 0; i < map.actors.size(); i++) {
            SceneSprite actor = (SceneSprite) map.actors.elementAt(i);
            actor.dispose();
            actor.freeAnimation();
        }
        map.actors.removeAllElements();
        map.mapId = mapId;
        map.mapName = mapName;
        // Map cells are 24x24. The cache loads each map name only once.
        ImageLoader.loadTileSet(mapName, 24, 24);
        map.tileset = ImageLoader.getTileSet(mapName);
        map.readMap(new DataInputStream(MapLoader.class.getResourceAsStream("/mapdata/" + mapId + ".map")));
        map.needsFullRedraw = true;
        SceneSprite player = new SceneSprite();
        player.id = 0;
        player.spriteName = "hero";
        player.animation = new SpriteAnim("/system/ani/7.sp2", "/system/ani/7");
        // Tile to pixel: tile 3 is x 72.
        player.x = tileX * 24;
        player.y = tileY * 24;
        player.controller = new PlayerController(context);
        map.actors.addElement(player);
        map.focusActor = player;
        // A new array, so the start tile is already recorded before the first step.
        context.player.saveData = new int[] {mapId, tileX, tileY};
        map.resetEncounterSteps();
        // The soft keys are cleared so that only the new map's script sets them.
        for (int i = 0; i < 4; i++) {
            context.game.softKeyTriggers[i] = -1;
        }
        // now puts the map's script ahead of the commands already waiting. Map 5 runs trigger
        // 1005.
        context.game.runCommand(new String[] {"trigger", String.valueOf(1000 + mapId)}, true);
    }

    /**
     * A standing NPC at tile x, y with a speech bubble; it runs trigger when the player faces it
     * and presses FIRE.
     */
    static void addNpc(MapCanvas map, int id, String sprite, int tileX, int tileY, int trigger) {
        SceneSprite npc = new SceneSprite();
        npc.id = id;
        npc.spriteName = sprite;
        npc.animation = new SpriteAnim("/system/ani/8.sp2", "/system/ani/8");
        npc.x = tileX * 24;
        npc.y = tileY * 24;
        npc.trigger = trigger;
        // All NPCs share one bubble animation, created with the first NPC.
        if (GameUtils.speechBubbles == null) {
            GameUtils.speechBubbles = new SpriteAnim("/system/ani/6.sp2", "/system/ani/6");
        }
        npc.bubbleFrame = 0;
        map.actors.addElement(npc);
    }
}
