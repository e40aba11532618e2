package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Every item by id, read from /data/items.txt, and the party's inventory as each item's count.
 */
public final class ItemRegistry {
    /**
     * Keys are Integer ids. A later line with an id already read replaces the item here, but that
     * id is then in order twice, so lists show it twice.
     */
    private static final Hashtable items = new Hashtable();
    /** Ids in file order, so lists keep the order of the data. */
    private static final Vector order = new Vector();
    /** Every kind an inventory can hold: usable, equipment, key items. */
    static final short[] OWNED_KINDS = {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14, 30, 31};

    /**
     * Reads the items once: id, kind, name, price, icon, attributes, effect, description.
     */
    static void load() throws java.io.IOException {
        // Once any line has been read, later calls do nothing. An empty file leaves order empty,
        // so each call reads the file again.
        if (order.size() > 0) {
            return;
        }
        Vector lines = GameUtils.readLines("/data/items.txt");
        for (int i = 0; i < lines.size(); i++) {
            String[] f = (String[]) lines.elementAt(i);
            Item item = new Item();
            item.id = GameUtils.parseValue(f[0]);
            item.kind = GameUtils.parseValue(f[1]);
            item.name = f[2];
            item.price = GameUtils.parseValue(f[3]);
            item.icon = GameUtils.parseValue(f[4]);
            item.attributes = GameUtils.parseShorts(f[5]);
            item.effect = GameUtils.parseShorts(f[6]);
            // The eighth field is optional. A missing or empty one gives a null description.
            item.description = f.length > 7 && f[7].length() > 0 ? f[7] : null;
            Integer key = new Integer(item.id);
            items.put(key, item);
            order.addElement(key);
        }
    }

    public static Item getItem(int id) {
        // Returns null for an unknown id. addItem, isFull and read then throw
        // NullPointerException.
        return (Item) items.get(new Integer(id));
    }

    /**
     * Changes the owned count by delta, kept within 0..99.
     */
    public static void addItem(int id, int delta) {
        Item item = getItem(id);
        // The count is clamped: 95 plus 10 gives 99, and 3 minus 5 gives 0.
        item.count = Math.max(0, Math.min(99, item.count + delta));
    }

    public static boolean isFull(int id, int max, boolean countOnly) {
        return getItem(id).count >= max;
    }

    /**
     * Empties the inventory.
     */
    static void clear() {
        for (Enumeration e = items.elements(); e.hasMoreElements();) {
            ((Item) e.nextElement()).count = 0;
        }
    }

    /**
     * The owned counts, as pairs of id and count.
     */
    static void write(java.io.DataOutputStream out) throws java.io.IOException {
        Vector owned = new Vector();
        // Only owned items of OWNED_KINDS are saved. Kind 9 and skills are never written.
        listItems(OWNED_KINDS, owned, 0);
        // The format is the pair count, then an int id and an int count for each pair.
        out.writeInt(owned.size());
        for (int i = 0; i < owned.size(); i++) {
            out.writeInt(((Item) owned.elementAt(i)).id);
            out.writeInt(((Item) owned.elementAt(i)).count);
        }
    }

    static void read(java.io.DataInputStream in) throws java.io.IOException {
        // Every count is zeroed first, so items missing from the save end at 0.
        clear();
        for (int n = in.readInt(); n > 0; n--) {
            // The saved count is taken as it is, without the 0..99 clamp.
            getItem(in.readInt()).count = in.readInt();
        }
    }

    private static boolean has(short[] kinds, int kind) {
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] == kind) {
                return true;
            }
        }
        return false;
    }

    /**
     * Refills out with the owned items of the given kinds.
     */
    public static void listItems(short[] kinds, Vector out, int minCount) {
        // out is emptied first, so the caller can reuse one vector.
        out.removeAllElements();
        for (int i = 0; i < order.size(); i++) {
            Item item = (Item) items.get(order.elementAt(i));
            // The count must be strictly above minCount, so 0 lists every owned item.
            if (item.count > minCount && has(kinds, item.kind)) {
                out.addElement(item);
            }
        }
    }

    public static void listEquipment(short[] kinds, Vector out) {
        listItems(kinds, out, 0);
    }

    /**
     * Refills out with the items of the ids, up to the first 0.
     */
    public static void listByIds(short[] ids, Vector out) {
        out.removeAllElements();
        // Stops at the end of the array or at the first 0. An unknown id adds null.
        for (int i = 0; i < ids.length && ids[i] != 0; i++) {
            out.addElement(getItem(ids[i]));
        }
    }
}
