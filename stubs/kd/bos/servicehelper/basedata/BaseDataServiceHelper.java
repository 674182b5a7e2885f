package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the Kingdee Cosmic platform: the control strategy of base data.
 */
public class BaseDataServiceHelper {
    /** The strategy set for the create org (bd_bdctrlstrtgy), else the entity's default (bd_bddefctrlstrtgy). */
    public static String getBdCtrlStrgy(String entityName, String orgId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_bdctrlstrtgy", "entryentity.ctrlstrategy",
                new QFilter("basedataview.basedata", "=", entityName).and("entryentity.createorg", "=", orgId).toArray());
        if (!rows.isEmpty()) {
            return rows.get(0).getString("entryentity.ctrlstrategy");
        }
        rows = QueryServiceHelper.query("bd_bddefctrlstrtgy", "defaultctrlstrategy",
                new QFilter("basedataid", "=", entityName).toArray());
        return rows.isEmpty() ? null : rows.get(0).getString("defaultctrlstrategy");
    }
}
