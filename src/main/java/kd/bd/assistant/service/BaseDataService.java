/*
 * Keeps base data usage registration in step with management and control strategies, and looks up
 * work calendars by organization. When a record is added, baseDataAddnewHandler finds the custom
 * strategy for the record's entity and creating org, or else the default strategy. It derives the
 * using organizations from the control strategy code and batch-inserts one row per organization
 * into the entity's table alias plus "UseReg". Deleting a record removes its rows by data id from
 * both the UseReg and Exc companion tables. getManageOrg runs the same strategy query again, so
 * the add handler and handleManageOrg resolve the managing org the same way.
 */
package kd.bd.assistant.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bd.assistant.api.IBaseData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgServiceHelper;

public class BaseDataService implements IBaseData {
	// 基础资料管理控制策略标识
	public static final String DEFAULTCTRLSTRATEGY_ENTITYID = "bd_bddefctrlstrtgy";// 默认管理控制策略
	public static final String BDCTRLSTRTGY_ENTITYID = "bd_bdctrlstrtgy";// 自定义管理控制策略
	public static final String ORG_ENTITYID = "bos_org";
	public static final String ORGVIEW_ENTITYID = "bos_orgviewdata";
	public static final String ORGBIZ_ENTITYID = "bos_org_biz";
	/**
	 * Codes of the entry field managestrategy, read in getManageOrg: "2" takes the record's
	 * createorg and "1" takes the strategy's cu org.
	 */
	public static final String MANAGESTRATEGY_CREATEORG = "2";// 管理权为创建组织
	public static final String MANAGESTRATEGY_CU = "1";// 管理权为控制组织
	/**
	 * Codes of the entry field ctrlstrategy; baseDataAddnewHandler treats 1 and 2 alike and 3 and
	 * 4 alike, and checks 7 only against the default strategy's defaultctrlstrategy.
	 */
	public static final String CTRLSTRATEGY_CU_ASSIGN = "1";// 控制组织内分配
	public static final String CTRLSTRATEGY_CU_FREE_ASSIGN = "2";// 控制组织内自由分配
	public static final String CTRLSTRATEGY_OU_ASSIGN = "3";// 指定组织内分配
	public static final String CTRLSTRATEGY_OU_FREE_ASSIGN = "4";// 指定组织内自由分配
	public static final String CTRLSTRATEGY_GLOBAL_SHARE = "5";// 全局共享
	public static final String CTRLSTRATEGY_CU_SHARE = "6";// 集团范围内共享
	public static final String CTRLSTRATEGY_PRIVATE = "7";// 私有
	/**
	 * Appended to the entity's table alias to name its companion tables, so alias T_BD_X gives
	 * T_BD_XUseReg and T_BD_XExc.
	 */
	public static final String BASEDATAUSEREGSUFFIX = "UseReg";
	public static final String BASEDATAEXCSUFFIX = "Exc";
	public static final String ENTITYID_WORKCALENDAR = "bd_workcalendar";

	/**
	 * Builds a subquery of the data ids registered for orgID from the three overridable getters
	 * below, e.g. orgID 100 gives "select FDataID from T_BD_MaterialPurchasUse where ForgID =
	 * 100".
	 */
	public String getBaseDataFilter(String entityID, Long orgID) {
		StringBuilder filterStr = new StringBuilder(200);
		String dataBaseUsingTableName = this.getDataBaseUsingTableName();
		String usingOrgFieldName = this.getUsingOrgFieldName();
		String dataBaseFieldName = this.getDataBaseFieldName();
		// 直接采购信息表的基础资料使用组织登记表
		filterStr.append("select ").append(dataBaseFieldName).append(" from ").append(dataBaseUsingTableName)
				.append(" where ").append(usingOrgFieldName).append(" = ").append(orgID);
		return filterStr.toString();
	}

	/**
	 * 直接采购信息表的基础资料使用组织登记字段名
	 */
	protected String getDataBaseFieldName() {
		return "FDataID";
	}

	/**
	 * 直接采购信息表的使用组织字段名
	 */
	protected String getUsingOrgFieldName() {
		return "ForgID";
	}

	/**
	 * 直接采购信息表的基础资料使用组织登记本地表名
	 */
	protected String getDataBaseUsingTableName() {
		return "T_BD_MaterialPurchasUse";
	}

	public void batchAssign(String entityID, Long[] dataIDs, Long[] orgIDs) {

	}

	public void batchUnAssign(String entityID, Long[] dataIDs, Long[] orgIDs) {

	}

	public void baseDataAddnewHandler(DynamicObject dataInfo, Long orgID) {
		if (dataInfo == null) {
			return;
		}
		List<Long> useOrgList = new ArrayList<Long>();
		DynamicObject createOrg = (DynamicObject) dataInfo.get("createorg");
		if (createOrg != null) {
			// The passed orgID is only a fallback; when the record has a creating org, its id is
			// written as FCreateOrgID on every row.
			orgID = (Long) createOrg.getPkValue();
		}
		DynamicObject bdctrlstrtgy = this.getCtrlStrtgy(dataInfo);
		// No single custom strategy matched, so only the default strategy is read, and only the
		// private code registers the creating org.
		if (bdctrlstrtgy == null) {
			DynamicObject defaultCtrlStrtgy = getDefaultCtrlStrtgy(dataInfo);
			if (defaultCtrlStrtgy == null) {
				// Without a default strategy nothing is written at all.
				return;
			}
			String defaultctrlstrategy = defaultCtrlStrtgy.getString("defaultctrlstrategy");
			if (BaseDataService.CTRLSTRATEGY_PRIVATE.equals(defaultctrlstrategy)) {
				if (createOrg != null) {
					useOrgList.add((Long) createOrg.getPkValue());
				}
			}
		} else {
			DynamicObject manageOrg = this.getManageOrg(dataInfo);
			@SuppressWarnings("unchecked")
			List<DynamicObject> entrys = (List<DynamicObject>) bdctrlstrtgy.get("entryentity");
			// Only the first strategy entry is read, so the entry list must not be empty.
			DynamicObject entry = entrys.get(0);
			String ctrlstrategy = (String) entry.get("ctrlstrategy");
			if (BaseDataService.CTRLSTRATEGY_CU_ASSIGN.equals(ctrlstrategy)
					|| BaseDataService.CTRLSTRATEGY_CU_FREE_ASSIGN.equals(ctrlstrategy)) {
				if (createOrg != null) {
					useOrgList.add((Long) createOrg.getPkValue());
				}
				// Returning here skips the save, so not even the creating org added above is
				// registered when no managing org resolves.
				if (manageOrg == null) {
					return;
				}
				// The managing org is added only when it differs from the creating org, so its id
				// is not inserted twice; e.g. create 10 and manage 20 give [10, 20] plus 20's
				// direct subordinates.
				if (createOrg != null && manageOrg != null && !createOrg.getPkValue().equals(manageOrg.getPkValue())) {
					useOrgList.add((Long) manageOrg.getPkValue());
				}
				// 管理组织在控制视图下的直接下级组织也登记为使用组织
				DynamicObject basedataview = (DynamicObject) bdctrlstrtgy.get("basedataview");
				DynamicObject ctrlview = (DynamicObject) basedataview.get("ctrlview");
				// Subordinates are taken in the strategy's control view, one level below the
				// managing org.
				List<Long> subordinateOrgList = this.getDirectSubordinateOrgList((Long) ctrlview.getPkValue(),
						(Long) manageOrg.getPkValue());
				useOrgList.addAll(subordinateOrgList);
			} else if (BaseDataService.CTRLSTRATEGY_OU_ASSIGN.equals(ctrlstrategy)
					|| BaseDataService.CTRLSTRATEGY_OU_FREE_ASSIGN.equals(ctrlstrategy)) {
				if (createOrg != null) {
					useOrgList.add((Long) createOrg.getPkValue());
				}
				if (createOrg != null && manageOrg != null && !createOrg.getPkValue().equals(manageOrg.getPkValue())) {
					useOrgList.add((Long) manageOrg.getPkValue());
				}
			}
		}
		// Codes 5, 6 or any other value reach here with an empty list, so the batch gets no
		// parameter rows.
		this.saveBaseDataUseReg(dataInfo, orgID, useOrgList);
	}

	/**
	 * 获取 默认管理控制策略
	 *
	 * @param dataInfo
	 */
	private DynamicObject getDefaultCtrlStrtgy(DynamicObject dataInfo) {
		DynamicObject defaultCtrlStrtgy = null;
		// The entity name is the key that links a record type to its default strategy.
		String entityID = dataInfo.getDataEntityType().getName();
		ORM orm = ORM.create();
		String selectFields = "*";
		QFilter basedataFilter = new QFilter("basedataid", "=", entityID);
		QFilter[] filters = { basedataFilter };
		List<DynamicObject> list = orm.query(DEFAULTCTRLSTRATEGY_ENTITYID, selectFields, filters);
		// Exactly one match is required; zero or several matches give null.
		if (list != null && list.size() == 1) {
			defaultCtrlStrtgy = list.get(0);
		}
		return defaultCtrlStrtgy;
	}

	private List<Long> getDirectSubordinateOrgList(Long orgViewId, Long parentOrgId) {
		// Keeps the helper's order and reduces each org to its primary key.
		List<DynamicObject> lstOrgs = OrgServiceHelper.getDirectSubordinateOrgList(orgViewId, parentOrgId);
		List<Long> subordinateOrgList = new ArrayList<Long>(lstOrgs.size());
		for (DynamicObject org : lstOrgs) {
			subordinateOrgList.add((Long) org.getPkValue());
		}
		return subordinateOrgList;
	}

	/**
	 * 保存基础资料使用登记
	 *
	 * @param dataInfo    基础资料
	 * @param orgID       创建组织
	 * @param useOrgList  使用组织
	 */
	private void saveBaseDataUseReg(DynamicObject dataInfo, Long orgID, List<Long> useOrgList) {
		// The companion table name is derived from the entity's table alias, not from its entity
		// name.
		String baseDataTableName = dataInfo.getDataEntityType().getAlias();
		String baseDataUseRegTableName = baseDataTableName + BASEDATAUSEREGSUFFIX;
		String insertSql = "insert into " + baseDataUseRegTableName
				+ "(FOrgID, FDataID, FCreateOrgID) values(?, ?, ?)";
		List<Object[]> paramsList = new ArrayList<Object[]>(useOrgList.size());
		for (Long useOrgID : useOrgList) {
			// Each row pairs one using org with the record's id and the same creating org id.
			paramsList.add(new Object[] { useOrgID, dataInfo.getPkValue(), orgID });
		}
		DB.executeBatch(DBRoute.basedata, insertSql, paramsList);
	}

	private DynamicObject getManageOrg(DynamicObject dataInfo) {
		DynamicObject manageOrg = null;
		DynamicObject bdctrlstrtgy = this.getCtrlStrtgy(dataInfo);
		if (bdctrlstrtgy == null) {
			return manageOrg;
		}
		@SuppressWarnings("unchecked")
		List<DynamicObject> entrys = (List<DynamicObject>) bdctrlstrtgy.get("entryentity");
		DynamicObject entry = entrys.get(0);
		String managestrategy = (String) entry.get("managestrategy");
		// Any managestrategy other than "1" or "2" leaves the managing org null.
		if (BaseDataService.MANAGESTRATEGY_CREATEORG.equals(managestrategy)) {
			manageOrg = (DynamicObject) dataInfo.get("createorg");
		} else if (BaseDataService.MANAGESTRATEGY_CU.equals(managestrategy)) {
			manageOrg = (DynamicObject) bdctrlstrtgy.get("cu");
		}
		return manageOrg;
	}

	public void baseDataDeleteHandler(DynamicObject dataInfo, Long orgID) {
		String baseDataTableName = dataInfo.getDataEntityType().getAlias();
		// Each delete has its own try, so a failing UseReg delete, for example when the table does
		// not exist, still lets the Exc delete run; both failures are swallowed.
		try {
			// 如果基础资料控制策略有使用登记，则删除使用登记
			String baseDataUseRegTableName = baseDataTableName + BASEDATAUSEREGSUFFIX;
			String deleteUseRegSql = "delete from " + baseDataUseRegTableName + " where FDataID = ?";
			DB.execute(DBRoute.basedata, deleteUseRegSql, new Object[] { dataInfo.getPkValue() });
		} catch (Exception e) {
			// 可能基础资料本身没有使用登记(即没有创建使用登记附加实体)
		}
		try {
			// 如果基础资料控制策略有排它，则删除排它登记
			String baseDataExcTableName = baseDataTableName + BASEDATAEXCSUFFIX;
			String deleteExcSql = "delete from " + baseDataExcTableName + " where FDataID = ?";
			DB.execute(DBRoute.basedata, deleteExcSql, new Object[] { dataInfo.getPkValue() });
		} catch (Exception e) {
			// 可能基础资料本身没有排它登记(即没有创建排它附加实体)
		}
	}

	public void orgAddnewHandler(DynamicObject orgInfo) {
	}

	/**
	 * 处理管理组织 @param dataInfo
	 */
	public void handleManageOrg(DynamicObject dataInfo) {
		if (dataInfo == null) {
			return;
		}
		DynamicObject manageOrg = this.getManageOrg(dataInfo);
		// Overwrites org with null when no strategy matches or the manage code is unknown.
		dataInfo.set("org", manageOrg);
	}

	/**
	 * 根据 基础资料 查询 管理控制策略 @param dataInfo
	 */
	private DynamicObject getCtrlStrtgy(DynamicObject dataInfo) {
		DynamicObject bdctrlstrtgy = null;
		String entityID = dataInfo.getDataEntityType().getName();
		// Without a creating org no strategy can match, because the query filters on the entry's
		// createorg.
		DynamicObject createOrg = (DynamicObject) dataInfo.get("createorg");
		if (createOrg == null) {
			return bdctrlstrtgy;
		}
		Long orgID = (Long) createOrg.getPkValue();
		ORM orm = ORM.create();
		// Loads cu, the base data view with its control view, and the entries, which the add
		// handler and getManageOrg read without querying again.
		String selectFields = "*,cu.*,basedataview.*, basedataview.ctrlview.*, entryentity.*";
		QFilter basedataFilter = new QFilter("basedataview.basedata", "=", entityID);
		QFilter createorgFilter = new QFilter("entryentity.createorg", "=", orgID);
		QFilter[] filters = { basedataFilter, createorgFilter };
		List<DynamicObject> list = orm.query(BDCTRLSTRTGY_ENTITYID, selectFields, filters);
		// Zero or several matching strategies both count as none.
		if (list != null && list.size() == 1) {
			bdctrlstrtgy = list.get(0);
		}
		return bdctrlstrtgy;
	}

	/**
	 * 查询组织范围内的工作日历版本
	 *
	 * @param orgId
	 */
	public String getWorkCalendarVersion(Long orgId) {
		return null;
	}

	/**
	 *  查询组织最新的工作日历
	 * @param orgId  组织
	 */
	public DynamicObject getWorkCalendar(Long orgId) {
		DynamicObject workCalendar = null;
		ORM orm = ORM.create();
		QFilter orgIdFilter = new QFilter("createorg.id", "=", orgId);
		String selectFields = "*, dateentry.*";
		// Sorted by work date ascending and capped at one row, so the first calendar in that order
		// is returned.
		String orderBys = "dateentry.workdate asc";
		int top = 1;
		QFilter[] filters = { orgIdFilter };
		List<DynamicObject> list = orm.query(ENTITYID_WORKCALENDAR, selectFields, filters, orderBys, top);
		if (list != null && list.size() > 0) {
			workCalendar = list.get(0);
		} else {
			// 找不到时，查询其上级组织
			List<Long> superiorOrgs = OrgServiceHelper.getSuperiorOrgs(orgId);
			if (superiorOrgs != null && superiorOrgs.size() == 1) {
				return getWorkCalendar(superiorOrgs.get(0));
			}
		}
		return workCalendar;
	}

	/**
	 * 查询指定时间段内的工作日历
	 *
	 * @param orgId     所属组织
	 * @param startDate 开始;
	 * @param endDate   结束
	 */
	public DynamicObject getWorkCalendar(Long orgId, Date startDate, Date endDate) {
		DynamicObject workCalendar = null;
		ORM orm = ORM.create();
		QFilter orgIdFilter = new QFilter("createorg.id", "=", orgId);
		// Both bounds are inclusive, and unlike the single-argument overload this one does not
		// fall back to superior orgs.
		QFilter startDateFilter = new QFilter("dateentry.workdate", ">=", startDate);
		QFilter endDateFilter = new QFilter("dateentry.workdate", "<=", endDate);
		String selectFields = "*, dateentry.*";
		String orderBys = "dateentry.workdate asc";
		int top = 1;
		QFilter[] filters = { orgIdFilter, startDateFilter, endDateFilter };
		List<DynamicObject> list = orm.query(ENTITYID_WORKCALENDAR, selectFields, filters, orderBys, top);
		if (list != null && list.size() > 0) {
			workCalendar = list.get(0);
		}
		return workCalendar;
	}

	/**
	 *  指定工作日历是否工作日
	 * @param orgId  组织
	 * @param date 日期
	 */
	public boolean isWorkDay(Long orgId, Date date) {
		return false;
	}

	/**
	 *  日是否休息日
	 * @param orgId  组织
	 * @param date 日期
	 */
	public boolean isRestDay(Long orgId, Date date) {
		return false;
	}

	/**
	 * 日期是否周末
	 * @param orgId   组织
	 * @param date  日期
	 */
	public boolean isWeekendDay(Long orgId, Date date) {
		return false;
	}

	/**
	 * 判断日期是否工作时间
	 * @param orgId    组织
	 * @param date   日期
	 */
	public boolean isWorkTime(Long orgId, Date date) {
		return false;
	}

	/**
	 *  计算指定开始时间与结束时间之间的节假日个数
	 * @param orgId
	 * @param startDate
	 * @param endDate
	 */
	public int getCalHolidays(Long orgId, Date startDate, Date endDate) {
		return 0;
	}

	/**
	 * 计算指定开始时间与结束时间之间的休息日天数
	 * @param orgId
	 * @param startDate
	 * @param endDate
	 */
	public int getCalRestDays(Long orgId, Date startDate, Date endDate) {
		return 0;
	}

	/**
	 * 计算指定开始时间与结束时间之间的工作日个数
	 * @param orgId
	 * @param startDate
	 * @param endDate
	 */
	public int getCalWorkDays(Long orgId, Date startDate, Date endDate) {
		return 0;
	}

	/**
	 * 查看某一天是否为半天假期
	 * @param orgId
	 * @param date
	 */
	public Boolean isHalfHolidays(Long orgId, Date date) {
		return null;
	}
}
