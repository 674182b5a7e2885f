/*
 * Declares project operations: updateProject overloads that take a pk, a number with its creating
 * org, or a field map; createNewData overloads that take separate fields or a map; creation
 * through a conversion rule; and deletion.
 */
package kd.bd.assistant.api;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 项目服务
 */
public interface ProjectService {
	DynamicObject updateProject(Object pkId, boolean refCheck);

	DynamicObject updateProject(String projectNumber, Object createOrgId, boolean refCheck);

	DynamicObject updateProject(Object pkId, Map<String, Object> updateFieldMap);

	DynamicObject createNewData(Object groupId, String projectNumber, String projectName,
			Object createOrgId, Object parentId,
			Date planbegindate, Date planenddate, String address, String source, boolean refCheck);

	DynamicObject createNewData(String projectNumber, Object projectName, Object createOrgId, String source);

	DynamicObject createNewData(Object groupId, String projectNumber, Object projectName, Object createOrgId, Object parentId, Date planbegindate, Date planenddate,
			String address, String source);

	DynamicObject createNewData(Map<String, Object> map);

	DynamicObject createNewData(String entityId, Map<String, Object> map);

	/**
	 * Example passes the rule id as the string form of the saved rule's id.
	 */
	DynamicObject createNewDataByConvertRule(DynamicObject dataEntity,
			String srcEntityId, String targetEntityId, String appId, String ruleId);

	void delete(Object[] pks);

	/**
	 * srcBillPks are source bill ids. Example passes the pushed project's pk together with its
	 * source bill 40.
	 */
	void deleteProAndAssociate(Object[] pks, Long[] srcBillPks);
}
