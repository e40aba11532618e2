package unnamed;

import java.util.Vector;

/**
 * Achievements by id in five categories, with each one's progress toward its target, read from
 * /data/achievements.txt (the id is the line's order). What an achievement counts is named by its
 * measure: win (battles won), gold (most gold held), level (highest party level), items (kinds of
 * item owned at once), done (other achievements completed).
 */
public final class Achievements {
    public int[][] categories = new int[5][0];
    public String[] names = new String[0];
    public String[] descriptions = new String[0];
    public String[] rewards = new String[0];
    public int[] progress = new int[0];
    public int[] targets = new int[0];
    public int[] completed = new int[0];
    private String[] measures = new String[0];
    /** Achievement points each one adds when completed. */
    private int[] points = new int[0];

    public Achievements() {
        // Without the file the stream is null and the reader throws, so every table stays empty.
        try {
            Vector lines = GameUtils.readLines("/data/achievements.txt");
            int n = lines.size();
            names = new String[n];
            descriptions = new String[n];
            rewards = new String[n];
            progress = new int[n];
            targets = new int[n];
            completed = new int[n];
            measures = new String[n];
            points = new int[n];
            Vector[] lists = new Vector[5];
            for (int c = 0; c < 5; c++) {
                lists[c] = new Vector();
            }
            for (int i = 0; i < n; i++) {
                String[] f = (String[]) lines.elementAt(i);
                // The first field picks one of the five lists (0..4); within a list, ids keep the
                // file's line order.
                lists[GameUtils.parseValue(f[0])].addElement(new Integer(i));
                measures[i] = f[1];
                targets[i] = GameUtils.parseValue(f[2]);
                points[i] = GameUtils.parseValue(f[3]);
                names[i] = f[4];
                rewards[i] = f[5];
                descriptions[i] = f[6];
            }
            for (int c = 0; c < 5; c++) {
                categories[c] = new int[lists[c].size()];
                for (int i = 0; i < categories[c].length; i++) {
                    categories[c][i] = ((Integer) lists[c].elementAt(i)).intValue();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Moves the progress of each achievement to where the game now stands, when the game returns
     * to the map; a battle won counts when it is the battle screen that ends.
     */
    void record(SceneScreen game) {
        // Only a return from the battle screen with result 1 counts as a win. battlesWon rises on
        // every such call, so record must run once per return.
        boolean won = game.screenShown() instanceof FightScreen && game.battleResult == 1;
        if (won) {
            game.battlesWon++;
        }
        // Highest stat 0 among the party; 0 for an empty party.
        int level = 0;
        for (int i = 0; i < game.party.size(); i++) {
            level = Math.max(level, ((Combatant) game.party.elementAt(i)).getStat(0, 0));
        }
        Vector owned = new Vector();
        ItemRegistry.listItems(ItemRegistry.OWNED_KINDS, owned, 0);
        for (int i = 0; i < names.length; i++) {
            String m = measures[i];
            if (m.equals("win")) {
                // Wins add up: the old progress plus one.
                advance(game, i, progress[i] + (won ? 1 : 0));
            } else if (m.equals("gold")) {
                // Gold, level and items measure the present state, but advance keeps the highest
                // value reached, so spending gold never lowers progress.
                advance(game, i, game.gold);
            } else if (m.equals("level")) {
                advance(game, i, level);
            } else if (m.equals("items")) {
                advance(game, i, owned.size());
            }
        }
        // Counted after the other measures have moved, so completions made in this call already
        // count. A done achievement also counts other done ones, including those earlier in the
        // list.
        for (int i = 0; i < names.length; i++) {
            if (measures[i].equals("done")) {
                int done = 0;
                for (int j = 0; j < names.length; j++) {
                    done += completed[j];
                }
                advance(game, i, done);
            }
        }
    }

    /**
     * Raises the progress to value (never beyond the target); reaching the target completes the
     * achievement and adds its points, up to 999 in all.
     */
    private void advance(SceneScreen game, int id, int value) {
        // Target 10, progress 4: value 7 gives 7, value 3 keeps 4, value 15 gives 10.
        progress[id] = Math.min(targets[id], Math.max(progress[id], value));
        if (completed[id] == 0 && progress[id] >= targets[id]) {
            completed[id] = 1;
            // Points stop at 999: 990 plus 20 gives 999.
            game.achievementPoints = Math.min(999, game.achievementPoints + points[id]);
        }
    }

    void reset() {
        for (int i = 0; i < names.length; i++) {
            progress[i] = 0;
            completed[i] = 0;
        }
    }

    /**
     * Count first, then an int progress and a byte completed flag per achievement; read expects
     * this order.
     */
    void write(java.io.DataOutputStream out) throws java.io.IOException {
        out.writeInt(names.length);
        for (int i = 0; i < names.length; i++) {
            out.writeInt(progress[i]);
            out.writeByte(completed[i]);
        }
    }

    void read(java.io.DataInputStream in) throws java.io.IOException {
        reset();
        // Entries beyond the known achievements are still read, so the stream stays aligned;
        // achievements the save lacks stay at 0 after reset.
        for (int i = 0, n = in.readInt(); i < n; i++) {
            int value = in.readInt();
            int done = in.readByte();
            if (i < names.length) {
                progress[i] = value;
                completed[i] = done;
            }
        }
    }
}
