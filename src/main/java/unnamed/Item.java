package unnamed;

/**
 * An item, a piece of equipment or a skill, with the amount the party owns. Kinds: 0-7 usable,
 * 10-14 equipment for slots 0-4, 20-27 skills, 30-31 key items.
 */
public final class Item {
    public int id;
    public String name;
    public String description;
    public int kind;
    public short[] attributes;
    public short[] effect;
    public int count;
    public int price;
    /** Cell of the icon in /system/10.png. */
    public int icon;
}
