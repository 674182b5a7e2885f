package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the Kingdee Cosmic platform: rows to iterate.
 */
public class DataSet implements Iterable<Row> {
    private final List<Row> rows;

    DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    /**
     * Does nothing here; the platform's close frees the data set.
     */
    public void close() {
    }
}
