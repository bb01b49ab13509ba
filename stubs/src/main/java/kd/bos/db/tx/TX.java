/*
 * Stand-in for the host platform's TX: opens a transaction scope. The in-memory data store here
 * has no transactions, so the scope only marks where one would be.
 */
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
