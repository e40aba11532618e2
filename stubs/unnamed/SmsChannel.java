package unnamed;

/**
 * Stand-in for the carrier's paid SMS channel, which cannot be had here. It sends nothing and
 * answers every message as not sent; only a test may set it to report messages as sent.
 */
public final class SmsChannel {
    private static boolean paid;

    /**
     * Sends text as a paid message; true when the carrier took it.
     */
    public static boolean send(String text) {
        return paid;
    }

    static void setPaidForTest(boolean value) {
        paid = value;
    }
}
