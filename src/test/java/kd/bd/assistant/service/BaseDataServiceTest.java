/*
 * Checks BaseDataService against a small org tree: the SQL filter for material data, use-org
 * registration when a customer is created or deleted, the managing org chosen by control strategy,
 * and which work calendar an org gets. Each test starts from the orgs saved in orgs() and adds
 * only the strategies and calendars it needs.
 */
package kd.bd.assistant.service;

import static kd.bd.assistant.example.Example.create;
import static kd.bd.assistant.example.Example.date;
import static kd.bd.assistant.example.Example.entries;
import static kd.bd.assistant.example.Example.rows;
import static kd.bd.assistant.example.Example.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bd.assistant.api.IBaseData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BaseDataServiceTest extends ServiceTestBase {
    private final IBaseData service = new BaseDataService();
    private DynamicObject group;
    private DynamicObject company;
    private DynamicObject dept;

    /**
     * Builds two views of the org tree: in view 1, dept 102 sits under company 101, which sits
     * under group 100; in view 2, org 103 sits directly under group 100.
     */
    @Before
    public void orgs() {
        group = save("bos_org", 100L, "number", "G");
        company = save("bos_org", 101L, "number", "C");
        dept = save("bos_org", 102L, "number", "D");
        save("bos_org", 103L, "number", "Other view");
        save("bos_org_structure", 1L, "view", 1L, "org", company, "parent", group);
        save("bos_org_structure", 2L, "view", 1L, "org", dept, "parent", company);
        save("bos_org_structure", 3L, "view", 2L, "org", 103L, "parent", group);
    }

    @Test
    public void baseDataFilterSelectsTheDataTheOrgUses() {
        assertEquals("select FDataID from T_BD_MaterialPurchasUse where ForgID = 101",
                service.getBaseDataFilter("bd_material", 101L));
    }

    /**
     * Reads the use-org ids registered for one customer in query order, so the assertions compare
     * ordered lists.
     */
    private List<Object> useOrgs(long dataId) throws Exception {
        return rows("basedata", "select FOrgID from t_bd_customerUseReg where FDataID = " + dataId);
    }

    /**
     * Saves a strategy of control unit group 100 for bd_customer in view 1, with one entry for
     * create org 101 that carries the given control and manage codes; each call uses the same ids
     * 20 to 22.
     */
    private void ctrlStrategy(String ctrlStrategy, String manageStrategy) {
        save("bd_bdctrlstrtgy", 20L, "cu", group, "basedataview", create("bd_basedataview", 21L, "basedata",
                "bd_customer", "ctrlview", create("bos_org_viewschema", 1L)), "entryentity", entries(
                create("entry", 22L, "createorg", company, "ctrlstrategy", ctrlStrategy, "managestrategy", manageStrategy)));
    }

    @Test
    public void addnewRegistersUseOrgsByControlStrategy() throws Exception {
        // With only the default strategy "7", a new customer is expected to register just its
        // create org 101.
        save("bd_bddefctrlstrtgy", 10L, "basedataid", "bd_customer", "defaultctrlstrategy", "7");
        service.baseDataAddnewHandler(create("bd_customer", 5001L, "createorg", company), 0L);
        assertEquals(Arrays.asList(101L), useOrgs(5001L));

        ctrlStrategy("1", "1");
        service.baseDataAddnewHandler(create("bd_customer", 5002L, "createorg", company), 0L);
        // Strategy "1"/"1" is expected to give three rows, 101, 100 and 101, and every one of them
        // carries create org 101.
        assertEquals(Arrays.asList(101L, 100L, 101L), useOrgs(5002L));
        assertEquals(Arrays.asList(101L, 101L, 101L),
                rows("basedata", "select FCreateOrgID from t_bd_customerUseReg where FDataID = 5002"));

        ctrlStrategy("3", "1");
        service.baseDataAddnewHandler(create("bd_customer", 5003L, "createorg", company), 0L);
        assertEquals(Arrays.asList(101L, 100L), useOrgs(5003L));
    }

    @Test
    public void deleteRemovesRegistrationsAndSkipsAMissingTable() throws Exception {
        // The exception table is created here so that the delete has a row to remove; the row for
        // 5004 must go along with the use registrations.
        DB.execute(DBRoute.basedata, "create table if not exists t_bd_customerExc(FDataID bigint)", null);
        DB.execute(DBRoute.basedata, "insert into t_bd_customerExc values(5004)", null);
        save("bd_bddefctrlstrtgy", 10L, "basedataid", "bd_customer", "defaultctrlstrategy", "7");
        DynamicObject customer = create("bd_customer", 5004L, "createorg", company);
        service.baseDataAddnewHandler(customer, 101L);

        service.baseDataDeleteHandler(customer, 101L);
        assertEquals(0, useOrgs(5004L).size());
        assertEquals(0, rows("basedata", "select FDataID from t_bd_customerExc where FDataID = 5004").size());
        // No tables exist for bd_supplier, so the test passes only if the delete skips them
        // without throwing.
        service.baseDataDeleteHandler(create("bd_supplier", 5005L), 101L);
    }

    @Test
    public void manageOrgIsTheCreateOrgOrTheControlUnit() {
        // Manage code "2" is expected to keep create org 101 as the managing org, and "1" switches
        // it to control unit 100.
        ctrlStrategy("1", "2");
        DynamicObject customer = create("bd_customer", 5006L, "createorg", company);
        service.handleManageOrg(customer);
        assertEquals(101L, customer.getLong("org"));

        ctrlStrategy("1", "1");
        service.handleManageOrg(customer);
        assertEquals(100L, customer.getLong("org"));
    }

    @Test
    public void workCalendarOfTheOrgOrItsSuperior() {
        save("bd_workcalendar", 600L, "number", "WC-C", "createorg", company, "dateentry",
                entries(create("dateentry", 601L, "workdate", date("2026-01-05"))));
        save("bd_workcalendar", 610L, "number", "WC-C2", "createorg", company, "dateentry",
                entries(create("dateentry", 611L, "workdate", date("2026-03-02"))));
        save("bd_workcalendar", 620L, "number", "WC-G", "createorg", group, "dateentry",
                entries(create("dateentry", 621L, "workdate", date("2025-01-02"))));

        // Without dates, 101 and its child 102 both get WC-C; 103 has no calendar of its own, so
        // it gets group 100's WC-G through view 2.
        assertEquals("WC-C", service.getWorkCalendar(101L).getString("number"));
        assertEquals("WC-C", service.getWorkCalendar(102L).getString("number"));
        assertEquals("WC-G", service.getWorkCalendar(103L).getString("number"));
        // With a date range, only a calendar that has a work date inside the range counts, which
        // gives WC-C2 for 101; 102 is expected to get null, not its company's calendar.
        assertEquals("WC-C2", service.getWorkCalendar(101L, date("2026-02-01"), date("2026-04-01")).getString("number"));
        assertNull(service.getWorkCalendar(102L, date("2026-02-01"), date("2026-04-01")));
    }
}
