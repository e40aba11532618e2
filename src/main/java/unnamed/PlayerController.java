package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Walks the player with the arrow keys, one 24 px tile at a time at 4 px a tick, facing the way it
 * goes; tiles with flag 1, the map edges and other actors block. FIRE runs the trigger of the NPC
 * in front, the left soft key opens the in-game menu and the right one the paid full recovery.
 * Nothing starts while a box is open or a script runs. Each finished step on encounter grass counts
 * down MapCanvas.encounterSteps; at 0 a random battle starts.
 */
final class PlayerController implements SpriteController {
    /** Tile flags of the map's flag layer. */
    private static final int BLOCKED = 1;
    private static final int GRASS = 2;
    /**
     * SPEED must divide 24 so a step lands exactly on a tile. With 5 the position would never meet
     * x % 24 == 0.
     */
    private static final int SPEED = 4;

    private final GameContext context;
    /** The game action the player faces. */
    private int facing = Canvas.DOWN;

    PlayerController(GameContext context) {
        this.context = context;
    }

    public void update(SceneSprite sprite) {
        MapCanvas map = context.screens.map;
        // While a box is open or a command is queued, the menu, the recovery, talking and new
        // steps all wait.
        boolean idle = context.game.dialog.isDone() && !context.game.scriptRunning;
        if (idle && ScreenManager.lastAction == -6) {
            // The left soft key ends the step and opens screen 1, the in-game menu.
            sprite.moveState = 0;
            ScreenManager.reset();
            context.game.switchTo(1);
            return;
        }
        if (idle && ScreenManager.lastAction == -7) {
            // The right soft key asks for the paid full recovery, MapCanvas's confirm steps.
            map.confirmState = 1;
            return;
        }
        // Between tiles the step goes on, even when moveState was cleared on the way.
        if (sprite.x % 24 == 0 && sprite.y % 24 == 0 && !startStep(map, sprite, idle)) {
            return;
        }
        // A 24 px step at 4 px a tick takes 6 ticks.
        sprite.x += dx(facing) * SPEED;
        sprite.y += dy(facing) * SPEED;
        if (sprite.x % 24 == 0 && sprite.y % 24 == 0) {
            arrive(map, sprite);
        }
    }

    /**
     * On a tile: talks on FIRE, else turns to the held arrow key; true when the player may step
     * that way.
     */
    private boolean startStep(MapCanvas map, SceneSprite sprite, boolean idle) {
        sprite.moveState = 0;
        if (!idle) {
            return false;
        }
        // This is the tile ahead in the direction the player faces.
        int tileX = sprite.x / 24 + dx(facing);
        int tileY = sprite.y / 24 + dy(facing);
        // 8 is Canvas.FIRE. Talking never moves the player, even with no NPC ahead.
        if (ScreenManager.lastAction == 8) {
            SceneSprite npc = actorAt(map, sprite, tileX, tileY);
            if (npc != null && npc.trigger != -1) {
                context.game.runCommand(new String[] {"trigger", String.valueOf(npc.trigger)}, false);
            }
            return false;
        }
        // A key pressed and let go within one tick still makes one step.
        int action = ScreenManager.heldAction != 0 ? ScreenManager.heldAction : ScreenManager.lastAction;
        if (action != Canvas.UP && action != Canvas.DOWN && action != Canvas.LEFT && action != Canvas.RIGHT) {
            return false;
        }
        // A turn sets the frame (0 down, 1 left, 2 right, 3 up) and the new target tile. The step
        // may still start in the same tick.
        if (action != facing) {
            facing = action;
            sprite.animation.setFrame(action == Canvas.DOWN ? 0 : action == Canvas.LEFT ? 1 : action == Canvas.RIGHT ? 2 : 3);
            tileX = sprite.x / 24 + dx(facing);
            tileY = sprite.y / 24 + dy(facing);
        }
        // The way is blocked by the map edges, by flag 1 tiles, or by any actor counted on that
        // tile.
        if (tileX < 0 || tileY < 0 || tileX >= map.mapWidth || tileY >= map.mapHeight
                || map.flagTiles[tileY * map.mapWidth + tileX] == BLOCKED
                || actorAt(map, sprite, tileX, tileY) != null) {
            return false;
        }
        sprite.moveState = facing;
        return true;
    }

    /**
     * Records the tile reached and counts the step on encounter grass.
     */
    private void arrive(MapCanvas map, SceneSprite sprite) {
        int tileX = sprite.x / 24;
        int tileY = sprite.y / 24;
        sprite.moveState = 0;
        // Updated in place on every tile, so a save holds the last tile reached.
        int[] position = context.player.saveData;
        position[0] = map.mapId;
        position[1] = tileX;
        position[2] = tileY;
        // Only steps ending on grass count. The counter is reset before the battle, so the next
        // battle needs a fresh count.
        if (map.flagTiles[tileY * map.mapWidth + tileX] == GRASS && --map.encounterSteps <= 0) {
            map.resetEncounterSteps();
            ScreenManager.reset();
            context.game.startBattle(new String[] {"battle", "0", "0", String.valueOf(map.mapId), "-1"});
        }
    }

    private static SceneSprite actorAt(MapCanvas map, SceneSprite self, int tileX, int tileY) {
        for (int i = 0; i < map.actors.size(); i++) {
            SceneSprite actor = (SceneSprite) map.actors.elementAt(i);
            // Tiles come from integer division, so an actor between tiles counts on the tile that
            // holds its top-left pixel.
            if (actor != self && actor.x / 24 == tileX && actor.y / 24 == tileY) {
                return actor;
            }
        }
        return null;
    }

    private static int dx(int action) {
        // Any action that is not an arrow gives 0 on both axes.
        return action == Canvas.LEFT ? -1 : action == Canvas.RIGHT ? 1 : 0;
    }

    private static int dy(int action) {
        return action == Canvas.UP ? -1 : action == Canvas.DOWN ? 1 : 0;
    }
}
