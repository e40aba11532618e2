package unnamed;

/**
 * Experience a member needs at each level to reach the next, and the height of list menu rows.
 */
public final class LevelTable {
    /**
     * Indexed by level. It is empty until filled, so any read before that throws.
     */
    public static int[] expTable = new int[0];
    public static int rowHeight = 24;
}
