/*
 * Pushes one source bill into a target entity by a conversion rule, inside a new transaction.
 * pushActionTx converts the bill, saves the target, runs one more operation on it through
 * executeOperate, writes a source-target id row into each association table, and returns the
 * target reloaded from the store. Any runtime failure marks the transaction for rollback and is
 * rethrown.
 */
package kd.bd.assistant.plugin.util;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 按转换规则把源单自动下推为目标单据，并登记源单与目标单据的关联关系
 */
public class AutoPushOperation {

	private final Object srcBillPk;
	private final String srcEntityId;
	private final String targetEntityId;
	private final String appId;
	private final String ruleId;
	private final List<AssociatedTableModel> tableModels;

	public AutoPushOperation(Object srcBillPk, String srcEntityId, String targetEntityId, String appId, String ruleId,
			List<AssociatedTableModel> tableModels) {
		this.srcBillPk = srcBillPk;
		this.srcEntityId = srcEntityId;
		this.targetEntityId = targetEntityId;
		this.appId = appId;
		this.ruleId = ruleId;
		this.tableModels = tableModels;
	}

	/**
	 * 在独立事务中下推：转换、保存、执行指定操作并登记关联关系，失败时回滚
	 *
	 * @param opKey 保存后执行的操作，如 audit
	 * @return 保存后的目标单据
	 */
	public DynamicObject pushActionTx(String opKey) {
		// requiresNew gives the push its own transaction, committed or rolled back when the handle
		// closes, apart from any caller's transaction.
		try (TXHandle h = TX.requiresNew()) {
			try {
				DynamicObject target = ConvertServiceHelper.convert(appId, ruleId, srcEntityId, srcBillPk, targetEntityId);
				executeOperate("save", target);
				// opKey runs only after save has succeeded, so it acts on the saved target.
				executeOperate(opKey, target);
				for (AssociatedTableModel tableModel : tableModels) {
					DB.execute(DBRoute.of(tableModel.getRouteKey()), "insert into " + tableModel.getTableName()
							+ "(FSBillID, FTBillID) values(?, ?)", new Object[]{srcBillPk, target.getPkValue()});
				}
				// Reloaded by id, so the caller gets the stored state after both operations.
				return BusinessDataServiceHelper.loadSingle(target.getPkValue(), targetEntityId);
			} catch (RuntimeException e) {
				// Marking rollback before rethrowing undoes the save, the operation and the link
				// rows when the handle closes.
				h.markRollback();
				throw e;
			}
		}
	}

	private void executeOperate(String opKey, DynamicObject target) {
		OperationResult result = OperationServiceHelper.executeOperate(opKey, targetEntityId,
				new DynamicObject[]{target}, OperateOption.create());
		if (!result.isSuccess()) {
			// Only the message of the first error of the first validate error is raised.
			throw new KDBizException(result.getValidateResult()
					.getValidateErrors().get(0).getAllErrorInfo().get(0)
					.getMessage());
		}
	}
}
