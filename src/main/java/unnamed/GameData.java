package unnamed;

import java.util.Vector;

/**
 * Tables read at start from /data/game.txt: the random-encounter pool, the shop list (entry 0 is
 * the gold an SMS buys, entry 1 the shop's buy-gold row, then the items on sale) and the
 * experience table; with them the text table /data/messages.txt, the items and the combatants.
 */
public final class GameData {
    public int[] enemyIds = new int[0];
    public int[] itemIds = new int[0];

    public GameData() {
        try {
            Vector lines = GameUtils.readLines("/data/game.txt");
            for (int i = 0; i < lines.size(); i++) {
                String[] line = (String[]) lines.elementAt(i);
                // Every line's second field is parsed before its key is checked; a line that fails
                // to parse stops the loading, and messages, items and combatants are then skipped.
                int[] ints = GameUtils.parseInts(line[1]);
                if (line[0].equals("enemies")) {
                    enemyIds = ints;
                } else if (line[0].equals("shop")) {
                    itemIds = ints;
                } else if (line[0].equals("levels")) {
                    LevelTable.expTable = ints;
                }
            }
            lines = GameUtils.readLines("/data/messages.txt");
            for (int i = 0; i < lines.size(); i++) {
                String[] line = (String[]) lines.elementAt(i);
                // Message ids must be below 64, the size of the table.
                GameUtils.messages[GameUtils.parseValue(line[0])] = line[1];
            }
            // Items are loaded before any combatant is filled, since fill adds equipment bonuses
            // through ItemRegistry.
            ItemRegistry.load();
            CombatantData.load();
        } catch (Exception e) {
        }
    }
}
