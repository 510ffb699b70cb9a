// Stand-in for the host platform (not the real one): a transaction scope. The stand-in's store
// has no rollback; markRollback is recorded.
package kd.bos.db.tx;

import host.Store;

public class TXHandle implements AutoCloseable {
    private final String name;

    TXHandle(String name) {
        this.name = name;
    }

    public void markRollback() {
        Store.get().record("transaction " + name + " marked for rollback");
    }

    @Override
    public void close() {
    }
}
