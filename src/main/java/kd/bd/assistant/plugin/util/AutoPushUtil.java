/*
 * Removes a source bill's rows from each given association table, matching FSBillID, the column
 * AutoPushOperation fills. No transaction is opened here.
 */
package kd.bd.assistant.plugin.util;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 自动下推工具
 */
public class AutoPushUtil {

	/**
	 * 删除源单在各关联表中的关联关系
	 *
	 * @param srcBillPk   源单id
	 * @param tableModels 关联表
	 */
	public static void deleteAssociation(Long srcBillPk, List<AssociatedTableModel> tableModels) {
		for (AssociatedTableModel tableModel : tableModels) {
			DB.execute(DBRoute.of(tableModel.getRouteKey()),
					"delete from " + tableModel.getTableName() + " where FSBillID = ?", new Object[]{srcBillPk});
		}
	}
}
