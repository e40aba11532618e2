package unnamed;

/**
 * A number that rises over a combatant after a hit or a heal; kind 0 is drawn in the HP font,
 * kind 1 in the MP font, after waiting duration frames.
 */
public final class FloatingText {
    public int value;
    public int x;
    public int y;
    public int kind;
    public int duration;
    public int timer;
    public int frame;

    /**
     * Kind and duration arrive as bytes, so a wait beyond 127 frames cannot be given.
     */
    public FloatingText(int value, int x, int y, byte kind, byte duration) {
        this.value = value;
        this.x = x;
        this.y = y;
        this.kind = kind;
        this.duration = duration;
    }
}
