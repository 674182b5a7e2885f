package kd.bd.assistant.service;

import org.junit.After;
import org.junit.Before;

import kd.bd.assistant.example.Example;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * Each test runs on the tables the platform deploys, and its data in the platform stand-in is rolled back after it.
 */
public abstract class ServiceTestBase {
    private TXHandle tx;

    @Before
    public void openTx() {
        Example.deployTables();
        // Each test gets a new transaction.
        tx = TX.requiresNew();
    }

    @After
    public void rollback() {
        // Marked for rollback before closing, so nothing a test saves reaches the next test.
        tx.markRollback();
        tx.close();
    }
}
