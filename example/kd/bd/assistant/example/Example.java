/*
 * Runs each service once from start to end: it creates the link and use-register tables, saves
 * seed data through the platform helpers, calls the services and prints what they return. The
 * steps must stay in this order, because each call reads rows saved just before it, and later
 * saves take as references objects that earlier saves returned. The helpers at the bottom build
 * objects from name, value pairs, store them, wrap entry rows and read raw table rows back over
 * H2.
 */
package kd.bd.assistant.example;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import kd.bd.assistant.api.BdWbsService;
import kd.bd.assistant.api.CostCenterService;
import kd.bd.assistant.api.IBaseData;
import kd.bd.assistant.api.InvoiceBizTypeService;
import kd.bd.assistant.api.MaterialCategoryService;
import kd.bd.assistant.api.ProjectService;
import kd.bd.assistant.service.BaseDataService;
import kd.bd.assistant.service.BdWbsServiceImpl;
import kd.bd.assistant.service.CostCenterServiceImpl;
import kd.bd.assistant.service.ExchangeRateService;
import kd.bd.assistant.service.InvoiceBizTypeServiceIml;
import kd.bd.assistant.service.MaterialCategoryServiceImpl;
import kd.bd.assistant.service.ProjectServiceImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Does the platform's part: creates the tables that the platform would deploy and a little data in the platform
 * stand-in (stubs/), then calls each service once, as the platform would, and prints what comes back.
 */
public class Example {

    public static void main(String[] args) throws SQLException {
        // Must run first: rows() below queries these tables, and AutoPushOperation inserts into
        // tables of the same shape.
        deployTables();
        // Org tree for the run: group 100 is the parent of company 101, which is the parent of
        // dept 102; later calls pass these ids.
        DynamicObject group = save("bos_org", 100L, "number", "G", "name", "Group");
        DynamicObject company = save("bos_org", 101L, "number", "C", "name", "Company", "parent", group);
        DynamicObject dept = save("bos_org", 102L, "number", "D", "name", "Sales dept", "parent", company);
        // Both structure rows sit in view 1 and repeat the parent links above: company under
        // group, dept under company.
        save("bos_org_structure", 1L, "view", 1L, "org", company, "parent", group);
        save("bos_org_structure", 2L, "view", 1L, "org", dept, "parent", company);

        IBaseData baseData = new BaseDataService();
        System.out.println("getBaseDataFilter: " + baseData.getBaseDataFilter("bd_material", 101L));
        // Saved before the handler call, so a control-strategy row for bd_customer already exists
        // when the handler runs.
        save("bd_bddefctrlstrtgy", 10L, "basedataid", "bd_customer", "defaultctrlstrategy", "7");
        // Customer 500 is built but not saved, with the company as its creating org.
        baseData.baseDataAddnewHandler(create("bd_customer", 500L, "createorg", company), 101L);
        // Lists the FOrgID values in the use-register table for data id 500, the customer's id.
        System.out.println("baseDataAddnewHandler, use orgs: "
                + rows("basedata", "select FOrgID from t_bd_customerUseReg where FDataID = 500"));
        save("bd_workcalendar", 600L, "number", "WC-2026", "createorg", company, "dateentry",
                entries(create("dateentry", 601L, "workdate", date("2026-01-05"))));
        // The calendar belongs to company 101, not to dept 102. getString runs on the returned
        // object, so a null result would stop the run with a NullPointerException.
        System.out.println("getWorkCalendar of the dept: " + baseData.getWorkCalendar(102L).getString("number"));

        save("bd_exrate_tree", 20L, "exctable", 1L, "orgcur", 1L, "cur", 2L, "effectdate", date("2026-01-01"),
                "excval", new BigDecimal("7.1"), "excprecision", 4);
        save("bd_exrate_tree", 21L, "exctable", 1L, "orgcur", 1L, "cur", 2L, "effectdate", date("2026-07-01"),
                "excval", new BigDecimal("7.2"), "excprecision", 4);
        // 2026-03-01 comes after the first effect date, 2026-01-01 (rate 7.1), and before the
        // second, 2026-07-01 (rate 7.2).
        System.out.println("getExchangeRate on 2026-03-01: "
                + new ExchangeRateService().getExchangeRate(1L, 1L, 2L, date("2026-03-01")));

        DynamicObject project = save("bd_project", 700L, "number", "P001", "name", "Plant");
        save("bd_wbs", 710L, "project", project, "number", "P001.01", "name", "Design", "ischeck", true,
                "isinvoice", false, "isplan", true, "level", 1);
        BdWbsService wbsService = new BdWbsServiceImpl();
        // Only the project number and isCheck true are given; the WBS number and the other two
        // flags are null.
        System.out.println("queryBdWbs: " + wbsService.queryBdWbs("P001", null, true, null, null));

        save("bd_invoicebiztype", 800L, "number", "IBT01", "mulinvoicetype", entries(create("mul", 1L, "fbasedataid", 801L)),
                "mulbiz", entries(create("mul", 2L, "fbasedataid", 802L)));
        InvoiceBizTypeService invoiceBizTypeService = new InvoiceBizTypeServiceIml();
        // 801 is in the invoice-type entry and 802 in the business entry of IBT01. The bizId is
        // passed as a String, as the interface requires.
        System.out.println("getInvoiceBizType: " + invoiceBizTypeService.getInvoiceBizType(801L, "802"));

        save("bos_costcenterfieldmap", 900L, "businessbill", "ap_finapbill", "enable", true, "entryentity",
                entries(create("entry", 901L, "costcenterfield", "costcenter", "sourcefield", "dept",
                        "sourcefieldtype", "bos_org")));
        DynamicObject costCenter = save("bos_costcenter", 920L, "number", "CC01", "name", "Sales cost center");
        // Links cost center 920 to org 102 of type bos_org from 2026-01-01 to 2027-01-01.
        save("bos_costcentersourcemap", 910L, "costcenter", costCenter, "effectdate", date("2026-01-01"),
                "expdate", date("2027-01-01"), "entryentity", entries(create("entry", 911L, "sourcedata", 102L,
                        "sourcetype", "bos_org")));
        CostCenterService costCenterService = new CostCenterServiceImpl();
        System.out.println("getMappingFieldByEntity: " + costCenterService.getMappingFieldByEntity("ap_finapbill", null));
        // A single query item: one list holding one list with the pair (102, bos_org), dated
        // 2026-06-01, which lies inside that date range.
        System.out.println("getCostCenterByMappingParam: " + costCenterService.getCostCenterByMappingParam(
                Collections.singletonList(Pair.of(Collections.singletonList(
                        Collections.singletonList(Pair.of(102L, "bos_org"))), date("2026-06-01")))));

        save("bd_materialcalinfo", 30L, "createorg", group, "masterid", 1001L, "ctrlstrategy", "5", "group", 2001L,
                "status", "C");
        save("bd_materialcalinfo", 31L, "createorg", company, "masterid", 1002L, "ctrlstrategy", "7", "group", 2002L,
                "status", "C");
        MaterialCategoryService materialCategoryService = new MaterialCategoryServiceImpl();
        Map<Long, java.util.Set<Long>> allOfCompany = new HashMap<>();
        // Company 101 maps to a null set instead of listed ids; both lookups below get this same
        // map.
        allOfCompany.put(101L, null);
        System.out.println("getMaterialCategoryByOrgAndMaterial: "
                + materialCategoryService.getMaterialCategoryByOrgAndMaterial(allOfCompany));
        System.out.println("getMaterialByOrgAndMaterialCategory: "
                + materialCategoryService.getMaterialByOrgAndMaterialCategory(allOfCompany));

        ProjectService projectService = new ProjectServiceImpl();
        // Root project P100 for org 101; the pushed project below takes it as parent through
        // parentpro.
        DynamicObject root = projectService.createNewData("P100", "Root project", 101L, "example");
        save("pm_projectbill", 40L, "billno", "P101", "billname", "Pushed project", "org", company, "parentpro", root);
        // Rule 50 copies billno to number, billname to name, org to createorg and parentpro to
        // parent.
        save("botp_convertrule", 50L, "source", "pm_projectbill", "target", "bd_project", "entryentity", entries(
                create("entry", 51L, "sourcefield", "billno", "targetfield", "number"),
                create("entry", 52L, "sourcefield", "billname", "targetfield", "name"),
                create("entry", 53L, "sourcefield", "org", "targetfield", "createorg"),
                create("entry", 54L, "sourcefield", "parentpro", "targetfield", "parent")));
        // The rule id is the string 50, matching the rule saved with id 50L. The data entity is an
        // unsaved object for bill 40 that carries only parentpro.
        DynamicObject pushed = projectService.createNewDataByConvertRule(
                create("pm_projectbill", 40L, "parentpro", root), "pm_projectbill", "bd_project", "pm", "50");
        System.out.println("createNewDataByConvertRule: " + pushed.getString("number") + " status "
                + pushed.getString("status") + ", links " + rows("sys", "select FTBillID from t_bd_project_tc"));
        projectService.deleteProAndAssociate(new Object[]{pushed.getPkValue()}, new Long[]{40L});
        // updateProject reloads the root, so isleaf is read after the delete.
        System.out.println("deleteProAndAssociate: root isleaf "
                + projectService.updateProject(root.getPkValue(), false).getString("isleaf") + ", links "
                + rows("sys", "select FTBillID from t_bd_project_lk"));
    }

    /** The tables that the platform deploys for the entities used here. */
    public static void deployTables() {
        // if not exists makes a second call harmless; the columns match the use-register query
        // above.
        DB.execute(DBRoute.basedata, "create table if not exists t_bd_customerUseReg"
                + "(FOrgID bigint, FDataID bigint, FCreateOrgID bigint)", null);
        for (String table : Arrays.asList("t_bd_project_tc", "t_bd_project_lk")) {
            // Both tables have the FSBillID and FTBillID columns that AutoPushOperation fills and
            // AutoPushUtil deletes by.
            DB.execute(DBRoute.of("sys"), "create table if not exists " + table + "(FSBillID bigint, FTBillID bigint)",
                    null);
        }
    }

    /** A data object of the entity, with the fields given as name, value pairs. */
    public static DynamicObject create(String entityName, Object id, Object... fields) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName), id);
        // Fields come in pairs. An odd count fails with ArrayIndexOutOfBoundsException at the last
        // name, and a name that is not a String fails with ClassCastException. For example,
        // create(mul, 1L, fbasedataid, 801L) sets one field.
        for (int i = 0; i < fields.length; i += 2) {
            object.set((String) fields[i], fields[i + 1]);
        }
        return object;
    }

    /** A data object as create makes it, stored. */
    public static DynamicObject save(String entityName, Object id, Object... fields) {
        DynamicObject object = create(entityName, id, fields);
        // The same object is returned after saving, so later saves can use it as a reference
        // value.
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    public static DynamicObjectCollection entries(DynamicObject... rows) {
        DynamicObjectCollection entries = new DynamicObjectCollection();
        entries.addAll(Arrays.asList(rows));
        return entries;
    }

    public static Date date(String day) {
        // Needs yyyy-mm-dd text, or throws IllegalArgumentException; the result is a java.sql.Date
        // at local midnight.
        return java.sql.Date.valueOf(day);
    }

    /** The first column of each row that the query gives on the stand-in's database of the route. */
    public static List<Object> rows(String routeKey, String sql) throws SQLException {
        List<Object> values = new ArrayList<>();
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection
        // closes, so rows written earlier in the run are still there. Only column 1 of each row is
        // kept.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:" + routeKey + ";DB_CLOSE_DELAY=-1");
             Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                values.add(resultSet.getObject(1));
            }
        }
        return values;
    }
}
