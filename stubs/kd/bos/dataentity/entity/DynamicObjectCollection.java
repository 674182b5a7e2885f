package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * Stand-in for the Kingdee Cosmic platform: a list of data objects (entry rows, multi-select values, query rows).
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
}
