package unnamed;

/**
 * A growable array that shows its backing array and element count.
 */
public final class ObjectList {
    public Object[] items = new Object[4];
    public int size;

    public void add(Object item) {
        if (size == items.length) {
            // The array doubles when full, from 4 to 8 to 16, so adding stays cheap on average.
            Object[] grown = new Object[size * 2];
            System.arraycopy(items, 0, grown, 0, size);
            items = grown;
        }
        items[size++] = item;
    }
}
