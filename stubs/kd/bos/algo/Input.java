package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Stand-in for the Kingdee Cosmic platform: an input of a data set, giving flat rows.
 */
public interface Input {
    DynamicObjectCollection query();
}
