package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

/**
 * Stand-in for the Kingdee Cosmic platform: an open transaction; closed after markRollback(), it puts the store back.
 */
public class TXHandle implements AutoCloseable {
    private final Map<String, Map<String, DynamicObject>> snapshot;
    private boolean rollback;

    TXHandle(Map<String, Map<String, DynamicObject>> snapshot) {
        this.snapshot = snapshot;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        // Only the ORM store is put back, not rows written through DB.execute, while the
        // platform's transaction covers those too.
        if (rollback) {
            ORM.restore(snapshot);
        }
    }
}
