/*
 * Declares the base-data helper contract: an SQL filter for the data an org uses, batch assigning
 * of data ids to org ids, hooks for created or deleted base data and for new orgs, setting the
 * managing org, and work-calendar lookups and day counts for an org over dates.
 */
package kd.bd.assistant.api;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 基础资料辅助服务
 */
public interface IBaseData {
	/**
	 * Returns SQL text rather than a filter object; the tests expect a select of data ids from a
	 * use table, restricted to the given org.
	 */
	String getBaseDataFilter(String entityID, Long orgID);

	void batchAssign(String entityID, Long[] dataIDs, Long[] orgIDs);

	void batchUnAssign(String entityID, Long[] dataIDs, Long[] orgIDs);

	void baseDataAddnewHandler(DynamicObject dataInfo, Long orgID);

	void baseDataDeleteHandler(DynamicObject dataInfo, Long orgID);

	void orgAddnewHandler(DynamicObject orgInfo);

	void handleManageOrg(DynamicObject dataInfo);

	String getWorkCalendarVersion(Long orgId);

	DynamicObject getWorkCalendar(Long orgId);

	DynamicObject getWorkCalendar(Long orgId, Date startDate, Date endDate);

	boolean isWorkDay(Long orgId, Date date);

	boolean isRestDay(Long orgId, Date date);

	boolean isWeekendDay(Long orgId, Date date);

	boolean isWorkTime(Long orgId, Date date);

	int getCalHolidays(Long orgId, Date startDate, Date endDate);

	int getCalRestDays(Long orgId, Date startDate, Date endDate);

	int getCalWorkDays(Long orgId, Date startDate, Date endDate);

	Boolean isHalfHolidays(Long orgId, Date date);
}
