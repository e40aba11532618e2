package unnamed;

/**
 * The map's animated tile sequences, read by index modulo their count.
 */
public final class ByteArrayRing {
    public final ObjectList list = new ObjectList();

    public void add(byte[] sequence) {
        list.add(sequence);
    }

    public void clear() {
        // Only the count is reset; no new list is made.
        list.size = 0;
    }
}
