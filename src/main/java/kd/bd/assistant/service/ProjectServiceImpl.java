/*
 * Implements the project service over the bd_project entity: it updates flags or chosen fields of
 * an existing project, creates new projects from explicit arguments, from a field map or by
 * pushing a source bill through a conversion rule, and deletes projects. Projects form a tree
 * through the parent field. The create paths mark a parent as non-leaf only after the child is
 * saved, and the delete paths mark surviving parents as leaves again once they have no children
 * left. Conversion-created projects and deleteProAndAssociate share the same two association
 * tables, t_bd_project_tc and t_bd_project_lk.
 */
package kd.bd.assistant.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.assistant.api.ProjectService;
import kd.bd.assistant.plugin.util.AssociatedTableModel;
import kd.bd.assistant.plugin.util.AutoPushOperation;
import kd.bd.assistant.plugin.util.AutoPushUtil;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ProjectServiceImpl implements ProjectService {

	/**
	 * Shared logger: updateProject by pk logs its errors and swallows them here, while the save
	 * and delete paths log and then rethrow.
	 */
	private Log log = LogFactory.getLog(ProjectServiceImpl.class);

	/**
	 * Loads the full project by primary key, stores refCheck as 1 or 0 in refcheck and updates it.
	 * Any exception is logged and not rethrown, so the result is null when loading failed and may
	 * be unsaved when only the update failed.
	 */
	@Override
	public DynamicObject updateProject(Object pkId, boolean refCheck) {
		DynamicObject newProject = null;

		try {
			newProject = BusinessDataServiceHelper.loadSingle(pkId, "bd_project");
			newProject.set("refcheck", refCheck ? 1 : 0);

			SaveServiceHelper.update(newProject);
		} catch (Exception e) {
			log.error(String.format("update project [%s] error", pkId), e);
		}

		return newProject;
	}

	/**
	 * Finds the project by number within one creating organization, selecting no extra fields
	 * because only its pk is used, then reloads it in full by pk before setting refcheck and
	 * updating. It returns null without writing anything when nothing matches; unlike the pk
	 * overload, errors propagate to the caller.
	 */
	@Override
	public DynamicObject updateProject(String projectNumber, Object createOrgId, boolean refCheck) {

		List<QFilter> filters = new ArrayList<>();

		filters.add(new QFilter("number", "=", projectNumber)
				.and(new QFilter("createorg", "=", createOrgId)));

		DynamicObject project = BusinessDataServiceHelper.loadSingle("bd_project", "",
				filters.toArray(new QFilter[filters.size()]));

		DynamicObject newProject = null;

		if (project != null) {
			newProject = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bd_project");
			newProject.set("refcheck", refCheck ? 1 : 0);

			SaveServiceHelper.update(newProject);
		}
		return newProject;
	}

	/**
	 * Copies each map entry onto the loaded project as a field name and value, then updates it.
	 * The project is loaded before the map is checked, and a null or empty map throws a localized
	 * business exception.
	 */
	@Override
	public DynamicObject updateProject(Object pkId, Map<String, Object> updateFieldMap) {
		DynamicObject project = BusinessDataServiceHelper.loadSingle(pkId,
				"bd_project");

		if (updateFieldMap == null || updateFieldMap.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("请填些要更新的字段。",
					"ProjectServiceImpl_1", "bd-assistant-mservice", new Object[0]));
		}
		for (Map.Entry<String, Object> entry : updateFieldMap.entrySet()) {
			project.set(entry.getKey(), entry.getValue());
		}

		SaveServiceHelper.update(project);

		return project;
	}

	/**
	 * Builds a bd_project with a freshly generated long id and saves it through the save
	 * operation, so that operation's validations run; the first error message of a failed save
	 * becomes a KDBizException. Unlike the nine-argument overload, it does no duplicate-number
	 * check and no bit-index generation, and it stores refCheck as the boolean itself rather than
	 * 1 or 0.
	 */
	@Override
	public DynamicObject createNewData(Object groupId, String projectNumber, String projectName,
			Object createOrgId, Object parentId,
			Date planbegindate, Date planenddate, String address, String source, boolean refCheck) {

		DynamicObject project = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_project"), ORM.create().genLongId(EntityMetadataCache.getDataEntityType("bd_project")));

		project.set("number", projectNumber);
		project.set("name", projectName);
		project.set("planbegindate", planbegindate);
		project.set("planenddate", planenddate);
		project.set("proaddress", address);

		// A null id, or one whose string form is "0", means none, so passing 0L skips the lookup.
		if (groupId != null && !groupId.toString().equals("0")) {
			DynamicObject group = BusinessDataServiceHelper.loadSingle(groupId, "bd_projectkind");
			project.set("group", group);
		}
		// One organization fills all five organization fields: createorg, org, useorg,
		// pmascreateorg and department.
		if (createOrgId != null && !createOrgId.toString().equals("0")) {
			DynamicObject createOrg = BusinessDataServiceHelper.loadSingle(createOrgId, "bos_org");
			project.set("createorg", createOrg);
			project.set("org", createOrg);
			project.set("useorg", createOrg);
			project.set("pmascreateorg", createOrg);
			project.set("department", createOrg);
		}

		DynamicObject parent = null;
		if (parentId != null && !parentId.toString().equals("0")) {
			parent = BusinessDataServiceHelper
					.loadSingle(parentId, "bd_project");
			project.set("parent", parent);
		}
		// A new project always starts as a leaf, and its tree fields derive from the parent's own
		// number and name, not from the parent's longnumber. Example: a parent with number P01,
		// name Site and level 2, plus new number 003 and name Hall, gives level 3, longnumber
		// P01.003 and fullname Site.Hall.
		project.set("isleaf", 1);
		if (parent == null) {
			project.set("level", 1);
			project.set("longnumber", projectNumber);
			project.set("fullname", projectName);
		} else {
			project.set("level", parent.getInt("level") + 1);
			project.set("longnumber", parent.get("number") + "." + projectNumber);
			project.set("fullname", parent.get("name") + "." + projectName);
		}
		// Fixed values are written on every create here: status C, the prostatus reference id
		// shown, enable 1 and issys 1, while systemtype takes the caller's source.
		project.set("status", "C");
		project.set("prostatus", "696208078613566464");
		project.set("enable", 1);
		project.set("systemtype", source);
		project.set("refcheck", refCheck);
		project.set("issys", 1);

		OperationResult result = OperationServiceHelper.executeOperate(
				"save", "bd_project", new DynamicObject[]{project},
				OperateOption.create());
		if (!result.isSuccess()) {
			throw new KDBizException(result.getValidateResult()
					.getValidateErrors().get(0).getAllErrorInfo().get(0)
					.getMessage());
		}
		// The parent becomes non-leaf only after the child saved successfully; a failed child save
		// throws first and leaves the parent untouched.
		if (parent != null) {
			parent.set("isleaf", 0);
			SaveServiceHelper.save(new DynamicObject[]{parent});
		}
		return project;
	}

	/**
	 * Shortcut with no group, parent, dates or address: passing 0L for groupId and parentId makes
	 * both "0" checks in the nine-argument overload skip their lookups.
	 */
	@Override
	public DynamicObject createNewData(String projectNumber, Object projectName, Object createOrgId, String source) {
		return createNewData(0L, projectNumber, projectName, createOrgId, 0L, null, null, null, source);
	}

	/**
	 * Uses the same construction as the ten-argument overload, but first rejects a number already
	 * used by any bd_project in any organization, leaves refcheck unset, and generates the
	 * base-data bit index and source id before saving.
	 */
	@Override
	public DynamicObject createNewData(Object groupId, String projectNumber, Object projectName, Object createOrgId, Object parentId, Date planbegindate, Date planenddate,
									   String address, String source) {

		// Only number is selected because the row serves just as an existence check.
		DynamicObject oldBdProject = BusinessDataServiceHelper.loadSingle(
				"bd_project", "number",
				new QFilter[]{
						new QFilter("number", "=", projectNumber)
				});

		if (oldBdProject != null) {
			throw new KDBizException(String.format(ResManager.loadKDString("%s：项目编码在系统云中已被使用，请修改后提交。",
					"ProjectServiceImpl_0", "bd-assistant-mservice", new Object[0]), projectNumber));
		}

		DynamicObject project = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_project"), ORM.create().genLongId(EntityMetadataCache.getDataEntityType("bd_project")));

		project.set("number", projectNumber);
		project.set("name", projectName);
		project.set("planbegindate", planbegindate);
		project.set("planenddate", planenddate);
		project.set("proaddress", address);

		if (groupId != null && !groupId.toString().equals("0")) {
			DynamicObject group = BusinessDataServiceHelper.loadSingle(groupId, "bd_projectkind");
			project.set("group", group);
		}
		if (createOrgId != null && !createOrgId.toString().equals("0")) {
			DynamicObject createOrg = BusinessDataServiceHelper.loadSingle(createOrgId, "bos_org");
			project.set("createorg", createOrg);
			project.set("org", createOrg);
			project.set("useorg", createOrg);
			project.set("pmascreateorg", createOrg);
			project.set("department", createOrg);
		}

		DynamicObject parent = null;
		if (parentId != null && !parentId.toString().equals("0")) {
			parent = BusinessDataServiceHelper
					.loadSingle(parentId, "bd_project");
			project.set("parent", parent);
		}
		project.set("isleaf", 1);
		if (parent == null) {
			project.set("level", 1);
			project.set("longnumber", projectNumber);
			project.set("fullname", projectName);
		} else {
			project.set("level", parent.getInt("level") + 1);
			project.set("longnumber", parent.get("number") + "." + projectNumber);
			project.set("fullname", parent.get("name") + "." + projectName);
		}
		project.set("status", "C");
		project.set("prostatus", "696208078613566464");
		project.set("enable", 1);
		project.set("systemtype", source);
		project.set("issys", 1);

		// Runs before the save so that whatever it writes onto the object is persisted with the
		// new row.
		new BaseDataCommonService().generateBaseDataBitIndexAndSourceId(new DynamicObject[]{project}, "bd_project");

		OperationResult result = OperationServiceHelper.executeOperate(
				"save", "bd_project", new DynamicObject[]{project},
				OperateOption.create());
		if (!result.isSuccess()) {
			throw new KDBizException(result.getValidateResult()
					.getValidateErrors().get(0).getAllErrorInfo().get(0)
					.getMessage());
		}
		if (parent != null) {
			parent.set("isleaf", 0);
			SaveServiceHelper.save(new DynamicObject[]{parent});
		}
		return project;
	}

	@Override
	public DynamicObject createNewData(Map<String, Object> map) {
		return createNewData("bd_project", map);
	}

	/**
	 * Creates a record of the given entity from a field map. number, name and createorg are
	 * required, and the number must be unused within that entity; other keys are copied onto the
	 * new object as field values. The save runs in its own new transaction, and the parent is
	 * marked non-leaf only after that transaction has finished.
	 */
	@Override
	public DynamicObject createNewData(String entityId, Map<String, Object> map) {
		DynamicObjectType curDt = EntityMetadataCache.getDataEntityType(entityId);

		String projectNumber = (String) map.get("number");
		Object projectName = map.get("name");
		Object createOrg = map.get("createorg");

		// The number must be a non-empty String; a value of another type already fails at the cast
		// above.
		if (StringUtils.isEmpty(projectNumber)) {
			throw new KDBizException(ResManager.loadKDString("项目编码不能为空。",
					"ProjectServiceImpl_2", "bd-assistant-mservice", new Object[0]));
		}
		if (projectName == null) {
			throw new KDBizException(ResManager.loadKDString("项目名称不能为空。",
					"ProjectServiceImpl_3", "bd-assistant-mservice", new Object[0]));
		}
		if (createOrg == null) {
			throw new KDBizException(ResManager.loadKDString("创建组织不能为空。",
					"ProjectServiceImpl_4", "bd-assistant-mservice", new Object[0]));
		}

		DynamicObject oldBdProject = BusinessDataServiceHelper.loadSingle(
				entityId, "number",
				new QFilter[]{
						new QFilter("number", "=", projectNumber)
				});

		if (oldBdProject != null) {
			throw new KDBizException(String.format(ResManager.loadKDString("%s：项目编码在系统云中已被使用,请修改后提交。",
					"ProjectServiceImpl_6", "bd-assistant-mservice", new Object[0]), projectNumber));
		}

		long newProId = ORM.create().genLongId(curDt);
		DynamicObject project = new DynamicObject(curDt, newProId);

		// The tree fields isleaf, level, longnumber and fullname are set only when the map
		// contains a parent key, and a null parent value means a root at level 1.
		DynamicObject parent = (DynamicObject) map.get("parent");
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (StringUtils.equals(key, "parent")) {
				parent = (DynamicObject) value;
				project.set("isleaf", 1);
				if (parent == null) {
					project.set("level", 1);
					project.set("longnumber", projectNumber);
					project.set("fullname", projectName);
					continue;
				}
				project.set("level", parent.getInt("level") + 1);
				project.set("longnumber", parent.get("number") + "." + projectNumber);
				project.set("fullname", parent.get("name") + "." + projectName);
				continue;
			}
			// Every other key is copied as is, but the sets below afterwards override createorg,
			// org, useorg, pmascreateorg, department, status, enable and issys with createorg or
			// fixed values.
			project.set(key, value);
		}

		// The control strategy is looked up only when createorg is a Long or an organization
		// object whose pk is a Long; any other type leaves ctrlstrategy as the map supplied it, if
		// at all.
		Long orgCU = null;
		if (createOrg instanceof Long) {
			orgCU = (Long) createOrg;
		} else if (createOrg instanceof DynamicObject) {
			orgCU = (Long) ((DynamicObject) createOrg).getPkValue();
		}
		if (orgCU != null) {
			String bdCtrlStrgy = BaseDataServiceHelper.getBdCtrlStrgy(entityId, orgCU.toString());
			project.set("ctrlstrategy", bdCtrlStrgy);
		}

		project.set("createorg", createOrg);
		project.set("org", createOrg);
		project.set("useorg", createOrg);
		project.set("pmascreateorg", createOrg);
		project.set("department", createOrg);
		project.set("status", "C");
		project.set("enable", 1);
		project.set("issys", 1);

		// The bit index and source id are generated against bd_project whatever entityId is.
		new BaseDataCommonService().generateBaseDataBitIndexAndSourceId(new DynamicObject[]{project}, "bd_project");

		OperationResult result = null;
		// Saves in a fresh transaction; an unsuccessful result is turned into an exception inside
		// the try, so that both that case and a thrown save get logged, marked for rollback and
		// rethrown.
		try (TXHandle h = TX.requiresNew()) {
			try {
				result = OperationServiceHelper.executeOperate(
						"save", entityId, new DynamicObject[]{project},
						OperateOption.create());
				if (!result.isSuccess()) {
					throw new KDBizException(result.getValidateResult()
							.getValidateErrors().get(0).getAllErrorInfo().get(0)
							.getMessage());
				}
			} catch (Exception e) {
				// result is non-null only when executeOperate returned, so its first validation
				// message is logged; otherwise the save itself threw and a generic message is
				// used.
				if (result != null) {
					log.error(result.getValidateResult()
							.getValidateErrors().get(0).getAllErrorInfo().get(0)
							.getMessage(), e);
				} else {
					log.error("OperationServiceHelper.executeOperate save failed.", e);
				}
				h.markRollback();
				throw e;
			}
		}

		// Reloads the parent in full from entityId and marks it non-leaf. This runs after the
		// project's transaction has finished, so the catch below has to remove the project
		// explicitly rather than rely on a rollback.
		if (parent != null) {
			try {
				parent = BusinessDataServiceHelper.loadSingle(parent.getPkValue(), entityId);
				parent.set("isleaf", 0);
				SaveServiceHelper.save(new DynamicObject[]{parent});
			} catch (Exception e) {
				// remove the new project again if its parent cannot be marked as non-leaf
				delete(new Object[]{newProId});
				throw e;
			}
		}
		return project;
	}

	/**
	 * @param dataEntity 原始单据对象
	 * @param srcEntityId 源单单据类型
	 * @param targetEntityId 目标单据类型
	 * @param appId 应用id
	 * @param ruleId 转单规则id
	 * @return 创建的新单
	 */
	@Override
	public DynamicObject createNewDataByConvertRule(DynamicObject dataEntity,
			String srcEntityId, String targetEntityId, String appId, String ruleId) {

		// The source pk and entity, target entity, app and rule are handed to AutoPushOperation
		// with the two project association tables, the same pair deleteProAndAssociate clears.
		// pushActionTx is called with audit, and its result is returned as the new project.
		List<AssociatedTableModel> tableModels = Arrays.asList(new AssociatedTableModel("sys", "t_bd_project_tc"),
				new AssociatedTableModel("sys", "t_bd_project_lk"));

		AutoPushOperation pushOperation = new AutoPushOperation(dataEntity.getPkValue(), srcEntityId, targetEntityId, appId, ruleId, tableModels);

		DynamicObject pro = pushOperation.pushActionTx("audit");

		// When the source bill holds a parentpro object, that parent gets its bit index and source
		// id generated, then is reloaded from the target entity and marked non-leaf; the new
		// project's own tree fields are not set in this method.
		Object parentPro = dataEntity.get("parentpro");
		if (parentPro != null) {
			DynamicObject parentProEntity = (DynamicObject) parentPro;
			new BaseDataCommonService().generateBaseDataBitIndexAndSourceId(new DynamicObject[]{parentProEntity}, "bd_project");

			DynamicObject parentProject = BusinessDataServiceHelper.loadSingle(parentProEntity.getPkValue(), targetEntityId);
			parentProject.set("isleaf", 0);
			SaveServiceHelper.save(new DynamicObject[]{parentProject});
		}

		return pro;
	}

	/**
	 * Deletes projects by pk, then restores isleaf on parents left without children; an empty
	 * array returns at once. Parents are collected before the delete because the rows holding the
	 * parent links are gone afterwards.
	 */
	@Override
	public void delete(Object[] pks) {

		if (pks != null && pks.length == 0)
			return;

		DynamicObject[] deletePros = BusinessDataServiceHelper.load("bd_project", "parent", new QFilter[]{new QFilter("id", "in", pks)});

		Set<Object> parentSet = Arrays.stream(deletePros).filter(deletePro -> deletePro.getDynamicObject("parent") != null)
				.map(o -> o.getDynamicObject("parent").getPkValue()).collect(Collectors.toSet());
		// Parents that are themselves being deleted are dropped. Example: deleting 10 and 11,
		// where 11's parent is 10 and 10's parent is 5, collects {10, 5} and keeps {5}.
		parentSet.removeAll(Arrays.asList(pks));

		try {
			// A failure is logged and rethrown before any parent is touched.
			DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bd_project"), pks);
		} catch (Exception e) {
			log.error("delete project error", e);
			throw e;
		}

		List<DynamicObject> updateParentPros = new ArrayList<>(parentSet.size());
		// Each remaining parent is checked with a fresh query after the delete; only parents with
		// zero children left become leaves, so a parent that still has a child outside pks stays
		// non-leaf.
		for (Object parentId : parentSet) {
			QFilter parentFilter = new QFilter("parent", "=", parentId);
			DynamicObject[] sonPros = BusinessDataServiceHelper.load("bd_project", "", new QFilter[]{parentFilter});
			if (sonPros.length == 0) {
				DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentId, "bd_project");
				parent.set("isleaf", 1);
				updateParentPros.add(parent);
			}
		}

		DynamicObject[] updateParentProObjs = new DynamicObject[updateParentPros.size()];

		// The parent updates are saved in their own new transaction and rolled back on error; the
		// project delete above is not part of this transaction.
		try (TXHandle h = TX.requiresNew()) {
			try {
				SaveServiceHelper.save(updateParentPros.toArray(updateParentProObjs));
			} catch (Exception e) {
				h.markRollback();
				throw e;
			}
		}
	}

	/**
	 * Performs the same delete and parent-leaf restoration as delete, then removes the conversion
	 * associations for each source bill pk using the two project association tables. A null or
	 * empty srcBillPks skips only the association step, after the projects are already deleted.
	 */
	@Override
	public void deleteProAndAssociate(Object[] pks, Long[] srcBillPks) {
		if (pks != null && pks.length == 0)
			return;

		DynamicObject[] deletePros = BusinessDataServiceHelper.load("bd_project", "parent", new QFilter[]{new QFilter("id", "in", pks)});

		Set<Object> parentSet = Arrays.stream(deletePros).filter(deletePro -> deletePro.getDynamicObject("parent") != null)
				.map(o -> o.getDynamicObject("parent").getPkValue()).collect(Collectors.toSet());
		parentSet.removeAll(Arrays.asList(pks));

		try {
			DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bd_project"), pks);
		} catch (Exception e) {
			log.error("delete project error", e);
			throw e;
		}

		List<DynamicObject> updateParentPros = new ArrayList<>(parentSet.size());
		for (Object parentId : parentSet) {
			QFilter parentFilter = new QFilter("parent", "=", parentId);
			DynamicObject[] sonPros = BusinessDataServiceHelper.load("bd_project", "", new QFilter[]{parentFilter});
			if (sonPros.length == 0) {
				DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentId, "bd_project");
				parent.set("isleaf", 1);
				updateParentPros.add(parent);
			}
		}

		DynamicObject[] updateParentProObjs = new DynamicObject[updateParentPros.size()];

		try (TXHandle h = TX.requiresNew()) {
			try {
				SaveServiceHelper.save(updateParentPros.toArray(updateParentProObjs));
			} catch (Exception e) {
				h.markRollback();
				throw e;
			}
		}

		if (srcBillPks == null || srcBillPks.length == 0)
			return;
		List<AssociatedTableModel> tableModels = Arrays.asList(new AssociatedTableModel("sys", "t_bd_project_tc"),
				new AssociatedTableModel("sys", "t_bd_project_lk"));

		// Makes one deleteAssociation call per source bill pk; this loop runs outside the
		// transaction above.
		for (Long srcBillPk : srcBillPks) {
			AutoPushUtil.deleteAssociation(srcBillPk, tableModels);
		}
	}
}
