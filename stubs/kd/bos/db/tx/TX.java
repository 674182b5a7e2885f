package kd.bos.db.tx;

import kd.bos.orm.ORM;

/**
 * Stand-in for the Kingdee Cosmic platform: a transaction over the data store.
 */
public class TX {
    /**
     * Nothing is suspended here, and writes go straight to the store, while the platform runs the
     * new transaction apart from the caller's.
     */
    public static TXHandle requiresNew() {
        return new TXHandle(ORM.snapshot());
    }
}
