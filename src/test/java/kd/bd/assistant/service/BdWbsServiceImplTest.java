/*
 * Checks queryBdWbs on two projects with three WBS rows: lookup by project number, by WBS number
 * with a check flag, and the error returned when both numbers are blank.
 */
package kd.bd.assistant.service;

import static kd.bd.assistant.example.Example.save;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bd.assistant.api.BdWbsService;
import kd.bos.dataentity.entity.DynamicObject;

public class BdWbsServiceImplTest extends ServiceTestBase {
    private final BdWbsService service = new BdWbsServiceImpl();

    /**
     * Fails the test unless the call succeeded, then casts its data to a list of row maps.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> data(Map<String, Object> result) {
        assertEquals(true, result.get("success"));
        return (List<Map<String, Object>>) result.get("data");
    }

    @Test
    public void wbsByProjectNumberOrWbsNumberAndFlags() {
        DynamicObject plant = save("bd_project", 700L, "number", "P001", "name", "Plant");
        DynamicObject road = save("bd_project", 701L, "number", "P002", "name", "Road");
        save("bd_wbs", 710L, "project", plant, "number", "P001.01", "name", "Design", "ischeck", true, "level", 1);
        save("bd_wbs", 711L, "project", plant, "number", "P001.02", "name", "Build", "ischeck", false, "level", 2);
        save("bd_wbs", 712L, "project", road, "number", "P002.01", "name", "Survey", "ischeck", true, "level", 1);

        // A project number alone, with a null flag, is expected to return both P001 rows, whatever
        // their check flag.
        List<Map<String, Object>> rows = data(service.queryBdWbs("P001", null, null, null, null));
        assertEquals(2, rows.size());
        // A blank project number counts as absent, so only the WBS number and flag filter; the row
        // still carries the project's id and name.
        rows = data(service.queryBdWbs(" ", "P002.01", true, null, null));
        assertEquals(1, rows.size());
        assertEquals(712L, rows.get(0).get("wbsId"));
        assertEquals("Road", rows.get(0).get("projectName"));
        assertEquals(701L, rows.get(0).get("projectId"));
        assertEquals(true, rows.get(0).get("isCheck"));
        assertEquals(1, rows.get(0).get("wbsLevel"));
        assertEquals(0, data(service.queryBdWbs(null, "P002.01", false, null, null)).size());
    }

    @Test
    public void bothNumbersBlankIsAnError() {
        // An empty project number with a null WBS number gives success false and an error message,
        // even though a flag is set.
        Map<String, Object> result = service.queryBdWbs("", null, true, null, null);
        assertEquals(false, result.get("success"));
        assertEquals("项目号和wbs编码至少录入一个", result.get("errorMsg"));
    }
}
