package unnamed;

/**
 * An item, a piece of equipment or a skill, with the amount the party owns. Kinds: 0-7 usable,
 * 9 the shop's buy-gold row (never owned), 10-14 equipment for slots 0-4, 20-27 skills, 30-31 key
 * items. Attributes: [1] effect animation (usable, skill) or job (equipment, 0 any); usable
 * [2] HP and [3] MP restored; skill [2] MP cost, [3] power, then required level, current level,
 * highest level, next-level id (itself at the top) and upgrade cost; equipment (stat, value, 0)
 * triples from [2], then required level and four zeros.
 */
public final class Item {
    public int id;
    public String name;
    public String description;
    public int kind;
    /**
     * The layout of these values depends on kind, as listed above.
     */
    public short[] attributes;
    public short[] effect;
    /**
     * ItemRegistry.addItem keeps this within 0..99.
     */
    public int count;
    public int price;
    /** Cell of the icon in /system/10.png. */
    public int icon;
}
