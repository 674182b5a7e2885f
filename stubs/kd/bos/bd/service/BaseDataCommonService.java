package kd.bos.bd.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the Kingdee Cosmic platform: base-data helpers; the source id (masterid) of new data is its own id.
 */
public class BaseDataCommonService {
    /**
     * Only sets masterid; unlike the platform, builds no bit index.
     */
    public void generateBaseDataBitIndexAndSourceId(DynamicObject[] objects, String entityName) {
        for (DynamicObject object : objects) {
            if (object.get("masterid") == null) {
                object.set("masterid", object.getPkValue());
            }
        }
    }
}
