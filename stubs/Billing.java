// Stand-in for the billing service, which is outside code that can't be had here and is not
// rebuilt. Every payment is refused, so a mode that is not bought stays locked; only a test's own
// call to setPaid marks one bought. Items are the numbers MenuBack passes: 0 dance, 1 lane.
public final class Billing
{
    private static boolean[] paid = new boolean[2];

    public static boolean isPaid(int item) {
        return paid[item];
    }

    // Asks to buy item; the stand-in answers unpaid and changes nothing
    public static boolean pay(int item) {
        return false;
    }

    // For tests alone
    public static void setPaid(int item, boolean isPaid) {
        paid[item] = isPaid;
    }
}
