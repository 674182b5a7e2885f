package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the Kingdee Cosmic platform: builds data sets from inputs.
 */
public class Algo {
    public static AlgoContext newContext() {
        return new AlgoContext();
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    /** The rows of all inputs, one after another. */
    public DataSet createDataSet(Input[] inputs) {
        List<Row> rows = new ArrayList<>();
        for (Input input : inputs) {
            for (DynamicObject row : input.query()) {
                rows.add(new Row(row));
            }
        }
        return new DataSet(rows);
    }
}
