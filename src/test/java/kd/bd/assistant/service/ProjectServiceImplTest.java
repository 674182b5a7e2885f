/*
 * Checks ProjectServiceImpl on a single leaf project, P001 of company 101: updates, creation from
 * arguments, from a field map or by pushing a project bill through a conversion rule, and
 * deletion. Creating a child must clear the parent's leaf flag, and deleting its last child must
 * set the flag again. Pushing writes link rows to the sys tables t_bd_project_tc and
 * t_bd_project_lk.
 */
package kd.bd.assistant.service;

import static kd.bd.assistant.example.Example.create;
import static kd.bd.assistant.example.Example.entries;
import static kd.bd.assistant.example.Example.rows;
import static kd.bd.assistant.example.Example.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bd.assistant.api.ProjectService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ProjectServiceImplTest extends ServiceTestBase {
    private final ProjectService service = new ProjectServiceImpl();
    private DynamicObject company;

    /**
     * Project bill 40 names project 700 as its parent, which is why 700 cannot be deleted;
     * conversion rule 50 maps the bill's number, name, org and parent onto the project.
     */
    @Before
    public void data() {
        company = save("bos_org", 101L, "number", "C");
        save("bd_project", 700L, "number", "P001", "name", "Plant", "createorg", company, "level", 1, "isleaf", 1);
        save("pm_projectbill", 40L, "billno", "P101", "billname", "Pushed", "org", company, "parentpro", project(700L));
        save("botp_convertrule", 50L, "source", "pm_projectbill", "target", "bd_project", "entryentity", entries(
                create("entry", 51L, "sourcefield", "billno", "targetfield", "number"),
                create("entry", 52L, "sourcefield", "billname", "targetfield", "name"),
                create("entry", 53L, "sourcefield", "org", "targetfield", "createorg"),
                create("entry", 54L, "sourcefield", "parentpro", "targetfield", "parent")));
        // Each test starts with no link rows, so the row counts below are exact.
        DB.execute(DBRoute.of("sys"), "delete from t_bd_project_tc", null);
        DB.execute(DBRoute.of("sys"), "delete from t_bd_project_lk", null);
    }

    private static DynamicObject project(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, "bd_project");
    }

    /**
     * A call that returns normally fails the test, because the AssertionError from fail is not
     * caught here; any other exception type propagates.
     */
    private static void assertFails(String message, Runnable call) {
        try {
            call.run();
            fail("no error: " + message);
        } catch (KDBizException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void updateRefCheckOrFields() {
        // Updating by id, or by number and org, sets the refcheck flag; a number with an unknown
        // org, or an unknown id, returns null instead of throwing.
        service.updateProject(700L, true);
        assertEquals(1, project(700L).getInt("refcheck"));
        service.updateProject("P001", 101L, false);
        assertEquals(0, project(700L).getInt("refcheck"));
        assertNull(service.updateProject("P001", 999L, true));
        assertNull(service.updateProject(999L, true));

        // A field map overwrites the named fields, and an empty map is rejected.
        service.updateProject(700L, Collections.singletonMap("proaddress", "Harbour road"));
        assertEquals("Harbour road", project(700L).getString("proaddress"));
        assertFails("请填些要更新的字段。", () -> service.updateProject(700L, new HashMap<>()));
    }

    @Test
    public void createUnderAParentOrAlone() {
        // With parent 700, the child gets level 2, and its long number and full name join its
        // parent's with dots.
        DynamicObject child = service.createNewData(0L, "P002", "Hall", 101L, 700L, null, null, "Dock 3", "api", true);
        child = project(child.getPkValue());
        assertEquals(2, child.getInt("level"));
        assertEquals("P001.P002", child.getString("longnumber"));
        assertEquals("Plant.Hall", child.getString("fullname"));
        assertEquals(101L, child.getLong("createorg"));
        assertFalse(project(700L).getBoolean("isleaf"));

        DynamicObject alone = project(service.createNewData("P003", "Road", 101L, "api").getPkValue());
        assertEquals(1, alone.getInt("level"));
        assertEquals("P003", alone.getString("longnumber"));
        // masterid is expected to equal the new project's own id.
        assertEquals(alone.getPkValue(), alone.get("masterid"));

        // A duplicate number is rejected by both overloads, and each overload has its own message.
        assertFails("P001：项目编码在系统云中已被使用，请修改后提交。", () -> service.createNewData("P001", "Again", 101L, "api"));
        assertFails("编码 P001 已存在。",
                () -> service.createNewData(0L, "P001", "Again", 101L, 0L, null, null, null, "api", false));
    }

    private static Map<String, Object> fields(Object... namesAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            map.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void createFromAFieldMap() {
        save("bd_bddefctrlstrtgy", 10L, "basedataid", "bd_project", "defaultctrlstrategy", "7");
        // The default control strategy "7" saved above is expected on the new project; the parent
        // may be given as a loaded project.
        DynamicObject child = service.createNewData(fields("number", "P004", "name", "Lab", "createorg", 101L,
                "parent", project(700L)));
        child = project(child.getPkValue());
        assertEquals("7", child.getString("ctrlstrategy"));
        assertEquals(2, child.getInt("level"));
        assertEquals("Plant.Lab", child.getString("fullname"));
        assertFalse(project(700L).getBoolean("isleaf"));

        assertFails("项目编码不能为空。", () -> service.createNewData(fields("name", "Lab", "createorg", 101L)));
        assertFails("项目名称不能为空。", () -> service.createNewData(fields("number", "P005", "createorg", 101L)));
        assertFails("创建组织不能为空。", () -> service.createNewData(fields("number", "P005", "name", "Lab")));
        assertFails("P004：项目编码在系统云中已被使用,请修改后提交。",
                () -> service.createNewData("bd_project", fields("number", "P004", "name", "Lab", "createorg", 101L)));
        // A blank name, with the org given as an object, is rejected with a different message than
        // a missing name.
        assertFails("编码和名称不能为空。",
                () -> service.createNewData(fields("number", "P005", "name", " ", "createorg", company)));
        // Only 700 and P004 remain, so none of the failed calls left a project behind.
        assertEquals(2, BusinessDataServiceHelper.load("bd_project", "id", null).length);
    }

    @Test
    public void pushBillIntoAnAuditedProjectWithLinks() throws Exception {
        // Rule 50 is passed by id as text; the result is expected to have status C and one row in
        // each link table for source bill 40.
        DynamicObject pushed = service.createNewDataByConvertRule(BusinessDataServiceHelper.loadSingle(40L, "pm_projectbill"),
                "pm_projectbill", "bd_project", "pm", "50");
        assertEquals("P101", pushed.getString("number"));
        assertEquals("C", pushed.getString("status"));
        assertEquals(101L, pushed.getLong("createorg"));
        assertEquals(Arrays.asList(pushed.getPkValue()), rows("sys", "select FTBillID from t_bd_project_tc where FSBillID = 40"));
        assertEquals(Arrays.asList(pushed.getPkValue()), rows("sys", "select FTBillID from t_bd_project_lk where FSBillID = 40"));
        assertFalse(project(700L).getBoolean("isleaf"));
    }

    @Test
    public void failedPushLeavesNoProject() {
        // Dropping the link table makes the link write fail; the push must throw and leave no
        // project P101, so the project save is undone along with it.
        DB.execute(DBRoute.of("sys"), "drop table t_bd_project_lk", null);
        try {
            service.createNewDataByConvertRule(create("pm_projectbill", 40L), "pm_projectbill", "bd_project", "pm", "50");
            fail("the push must fail without its link table");
        } catch (KDBizException e) {
            assertNull(BusinessDataServiceHelper.loadSingle("bd_project", "id", new QFilter("number", "=", "P101").toArray()));
        }
    }

    @Test
    public void deleteMakesAChildlessParentALeaf() {
        Object first = service.createNewData(0L, "P006", "A", 101L, 700L, null, null, null, "api").getPkValue();
        Object second = service.createNewData(0L, "P007", "B", 101L, 700L, null, null, null, "api").getPkValue();

        // Deleting one of two children keeps 700 a branch, and deleting the second makes it a leaf
        // again.
        service.delete(new Object[]{first});
        assertEquals(0, BusinessDataServiceHelper.load("bd_project", "id", new QFilter("id", "=", first).toArray()).length);
        assertFalse(project(700L).getBoolean("isleaf"));
        service.delete(new Object[]{second});
        assertTrue(project(700L).getBoolean("isleaf"));
        Object parent = service.createNewData(0L, "P008", "C", 101L, 700L, null, null, null, "api").getPkValue();
        Object child = service.createNewData(0L, "P009", "D", 101L, parent, null, null, null, "api").getPkValue();
        // A parent and its child deleted in one call are expected to go together, leaving 700 a
        // leaf.
        service.delete(new Object[]{parent, child});
        assertTrue(project(700L).getBoolean("isleaf"));
        // Bill 40 still references 700, so its delete is refused.
        assertFails("700 已被 pm_projectbill 引用，不能删除。", () -> service.delete(new Object[]{700L}));
    }

    @Test
    public void deleteWithAssociationsRemovesTheLinks() throws Exception {
        DynamicObject pushed = service.createNewDataByConvertRule(create("pm_projectbill", 40L, "parentpro", project(700L)),
                "pm_projectbill", "bd_project", "pm", "50");
        Object sub = service.createNewData(0L, "P102", "Sub", 101L, pushed.getPkValue(), null, null, null, "api").getPkValue();
        // While sub references the pushed project, the delete is refused and both link rows stay,
        // so the reference check comes before the links are removed.
        assertFails(pushed.getPkValue() + " 已被 bd_project 引用，不能删除。",
                () -> service.deleteProAndAssociate(new Object[]{pushed.getPkValue()}, new Long[]{40L}));
        assertEquals(2, rows("sys", "select FTBillID from t_bd_project_tc union all select FTBillID from t_bd_project_lk").size());
        service.delete(new Object[]{sub});

        // Once sub is gone, the project and its links for bill 40 are removed, leaving only 700,
        // which is a leaf again.
        service.deleteProAndAssociate(new Object[]{pushed.getPkValue()}, new Long[]{40L});
        assertEquals(1, BusinessDataServiceHelper.load("bd_project", "id", null).length);
        assertTrue(project(700L).getBoolean("isleaf"));
        assertEquals(0, rows("sys", "select FTBillID from t_bd_project_tc union all select FTBillID from t_bd_project_lk").size());
    }
}
