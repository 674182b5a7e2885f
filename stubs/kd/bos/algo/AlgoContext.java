package kd.bos.algo;

/**
 * Stand-in for the Kingdee Cosmic platform: the scope of data sets; nothing to free here.
 */
public class AlgoContext implements AutoCloseable {
    @Override
    public void close() {
    }
}
