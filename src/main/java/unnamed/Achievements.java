package unnamed;

/**
 * Achievements by id in five categories, with each one's progress toward its target.
 */
public final class Achievements {
    public int[][] categories = new int[5][0];
    public String[] names = new String[0];
    public String[] descriptions = new String[0];
    public String[] rewards = new String[0];
    public int[] progress = new int[0];
    public int[] targets = new int[0];
    public int[] completed = new int[0];

    /**
     * Moves the progress of each achievement to where the game now stands.
     */
    void record(SceneScreen game) {
    }

    void reset() {
    }

    void write(java.io.DataOutputStream out) throws java.io.IOException {
    }

    void read(java.io.DataInputStream in) throws java.io.IOException {
    }
}
