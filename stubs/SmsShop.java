/**
 * Stand-in for the operator's SMS billing, which this build cannot reach. It sends no message and
 * answers every send as unpaid, so a purchase always takes BuyThread's failure path. Only a test
 * may set paid.
 */
public final class SmsShop {

    /** The full cost of each SMS slot, in yuan. */
    private static final int[] SLOT_COSTS = { 2, 4, 6 };

    /** The price of one message, in yuan. */
    private static final int MESSAGE_PRICE = 2;

    static boolean paid = false;

    /**
     * One paid send for the slot. Nothing is sent, so nothing is paid.
     */
    public boolean buy( int slotIndex, int packetCost, int sendCount, boolean confirm ) {
        return paid;
    }

    public int priceOf( int sendCount ) {
        return MESSAGE_PRICE;
    }

    public int baseCost( int slotIndex ) {
        return SLOT_COSTS[ slotIndex ];
    }
}
