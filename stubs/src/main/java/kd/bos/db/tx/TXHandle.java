/*
 * Stand-in for the host platform's TXHandle: a transaction scope with nothing to commit or roll
 * back in the in-memory data store.
 */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void commit() {
    }

    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
