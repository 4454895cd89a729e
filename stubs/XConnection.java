/**
 * A plain stand-in for the billing service, which cannot be had here. Nothing is ever paid: every
 * flag stays 0 and every purchase asked of it is refused. Only a test's own code may set a flag.
 */
public final class XConnection {
    public static XConnection session = new XConnection();
    /**
     * Paid flags by purchase code: the game state of the purchase prompt (companion i: 117 + i);
     * flags[17] is the mask the stage script tests (op 30).
     */
    public int[] flags = new int[128];

    // Asks to buy the item of this code: always refused.
    public boolean buy(int code) {
        return false;
    }
}
