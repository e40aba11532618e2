package unnamed;

/**
 * Where the player stands: saveData holds the map id and the tile x and y, kept in each save.
 */
public final class PlayerData {
    /**
     * MapLoader.load replaces this with {mapId, tileX, tileY}. PlayerController updates it in
     * place on each step.
     */
    public int[] saveData = new int[3];
}
