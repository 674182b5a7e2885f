/*
 * Checks two lookups of CostCenterService: which source fields feed a bill's cost-center field,
 * and which cost center a bill gets from its source data on the bill date. The helpers derive
 * child ids from the map id, so the tests can predict the cost center ids.
 */
package kd.bd.assistant.service;

import static kd.bd.assistant.example.Example.create;
import static kd.bd.assistant.example.Example.date;
import static kd.bd.assistant.example.Example.entries;
import static kd.bd.assistant.example.Example.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;

import kd.bd.assistant.api.CostCenterService;

public class CostCenterServiceImplTest extends ServiceTestBase {
    private final CostCenterService service = new CostCenterServiceImpl();

    /**
     * Saves an ap_finapbill field map with one entry, whose id is the map id plus one, mapping the
     * costcenter field to the given source field and type; a null bill type leaves billtype empty.
     */
    private static void fieldMap(long id, boolean enable, Long billType, String sourceField, String sourceType) {
        save("bos_costcenterfieldmap", id, "businessbill", "ap_finapbill", "enable", enable, "billtype", billType,
                "entryentity", entries(create("entry", id + 1, "costcenterfield", "costcenter",
                        "sourcefield", sourceField, "sourcefieldtype", sourceType)));
    }

    @Test
    public void mappingFieldsOfTheEnabledMapsOfTheBill() {
        fieldMap(900L, true, null, "dept", "bos_org");
        fieldMap(902L, true, 7L, "project", "bd_project");
        fieldMap(904L, false, 7L, "supplier", "bd_supplier");

        // Bill type 0 is expected to return both enabled maps, the untyped 900 and then the typed
        // 902; bill type 7 returns only 902, and the disabled 904 never appears.
        assertEquals(Collections.singletonMap("costcenter", Arrays.asList(Pair.of("dept", "bos_org"),
                Pair.of("project", "bd_project"))), service.getMappingFieldByEntity("ap_finapbill", 0L));
        assertEquals(Collections.singletonMap("costcenter", Arrays.asList(Pair.of("project", "bd_project"))),
                service.getMappingFieldByEntity("ap_finapbill", 7L));
        // Another bill gives an empty map, but an empty entity name gives null.
        assertEquals(0, service.getMappingFieldByEntity("ar_finarbill", null).size());
        assertNull(service.getMappingFieldByEntity("", null));
    }

    private static void sourceMap(long id, String costCenterName, String effectDate, String expDate, long sourceData,
            String sourceType) {
        // The cost center's id is the map id plus one and the entry's id is the map id plus two,
        // so maps 910, 920 and 930 point at cost centers 911, 921 and 931.
        save("bos_costcentersourcemap", id, "costcenter", save("bos_costcenter", id + 1, "name", costCenterName),
                "effectdate", date(effectDate), "expdate", date(expDate),
                "entryentity", entries(create("entry", id + 2, "sourcedata", sourceData, "sourcetype", sourceType)));
    }

    /**
     * Sends a single mapping param, the given lists paired with the bill date, and returns that
     * param's result list.
     */
    @SafeVarargs
    private final Object costCenters(Date billDate, List<Pair<Long, String>>... mappingLists) {
        Map<String, Object> result = service.getCostCenterByMappingParam(
                Collections.singletonList(Pair.of(Arrays.asList(mappingLists), billDate)));
        assertEquals(true, result.get("success"));
        return ((List<?>) result.get("data")).get(0);
    }

    @Test
    public void costCenterEffectiveOnTheBillDateByTheFirstMappingThatHasOne() {
        sourceMap(910L, "Sales", "2026-01-01", "2027-01-01", 6102L, "bos_org");
        sourceMap(920L, "Sales old", "2025-01-01", "2026-01-01", 6102L, "bos_org");
        sourceMap(930L, "Project", "2025-01-01", "2027-01-01", 6103L, "bd_project");

        List<Pair<Long, String>> dept = Collections.singletonList(Pair.of(6102L, "bos_org"));
        List<Pair<Long, String>> noneThenProject = Arrays.asList(Pair.of(6555L, "bos_org"), Pair.of(6103L, "bd_project"));
        // On 2026-06-01 map 910 is effective and 920 has already expired; in the second list, 6555
        // has no map, so the next pair, 6103, gives 931.
        assertEquals(Arrays.asList(Pair.of(911L, "Sales"), Pair.of(931L, "Project")),
                costCenters(date("2026-06-01"), dept, noneThenProject));
        assertEquals(Arrays.asList(Pair.of(921L, "Sales old")), costCenters(date("2025-06-01"), dept));
        // When no map is effective, the result is the pair 0 with an empty name; the same happens
        // when the source id matches but only under another source type.
        assertEquals(Arrays.asList(Pair.of(0L, "")), costCenters(date("2024-06-01"), dept));
        assertEquals(Arrays.asList(Pair.of(0L, "")),
                costCenters(date("2026-06-01"), Collections.singletonList(Pair.of(6103L, "bos_org"))));
    }

    @Test
    public void emptyMappingParamFails() {
        Map<String, Object> result = service.getCostCenterByMappingParam(Collections.emptyList());
        assertEquals(false, result.get("success"));
        assertEquals("mappingParam is empty", result.get("message"));
    }
}
