/*
 * Checks the two-way lookups between materials and their categories for each org, built from
 * material records that carry a create org, control strategy, category and status.
 */
package kd.bd.assistant.service;

import static kd.bd.assistant.example.Example.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bd.assistant.api.MaterialCategoryService;

public class MaterialCategoryServiceImplTest extends ServiceTestBase {
    private final MaterialCategoryService service = new MaterialCategoryServiceImpl();

    /**
     * Org 100's records use strategy "5" and are expected to reach orgs 101 and 102 too; the
     * strategy "7" records count only for their own org, and record 33 has status A.
     */
    @Before
    public void calInfos() {
        calInfo(30L, 100L, 1001L, "5", 2001L, "C");
        calInfo(31L, 100L, 1002L, "5", 2002L, "C");
        calInfo(32L, 101L, 1001L, "7", 2009L, "C");
        calInfo(33L, 101L, 1003L, "7", 2001L, "A");
        calInfo(34L, 102L, 1004L, "7", 2002L, "C");
    }

    private static void calInfo(long id, long createOrg, long material, String ctrlStrategy, long category, String status) {
        save("bd_materialcalinfo", id, "createorg", save("bos_org", createOrg), "masterid", material,
                "ctrlstrategy", ctrlStrategy, "group", category, "status", status);
    }

    /**
     * Builds a map from alternating Long keys and values; the values are cast unchecked, and an
     * odd number of arguments throws.
     */
    @SuppressWarnings("unchecked")
    private static <V> Map<Long, V> map(Object... keysAndValues) {
        Map<Long, V> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((Long) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return map;
    }

    private static Set<Long> set(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    @Test
    public void categoryOfEachMaterialPrivateOverShared() {
        // Material 1001 takes org 101's own category 2009 over org 100's 2001, and 1003 is left
        // out because its only record has status A; a null set means every material.
        assertEquals(map(101L, map(1001L, 2009L, 1002L, 2002L)),
                service.getMaterialCategoryByOrgAndMaterial(map(101L, set(1001L, 1002L, 1003L))));
        assertEquals(map(101L, map(1001L, 2009L, 1002L, 2002L), 102L, map(1004L, 2002L, 1002L, 2002L)),
                service.getMaterialCategoryByOrgAndMaterial(map(101L, null, 102L, set(1004L, 1002L))));
        assertNull(service.getMaterialCategoryByOrgAndMaterial(map()));
    }

    @Test
    public void materialsOfEachCategoryPrivateAndShared() {
        assertEquals(map(101L, map(2002L, set(1002L))),
                service.getMaterialByOrgAndMaterialCategory(map(101L, set(2002L))));
        // By category, org 101's 2001 still holds 1001 through org 100's record, even though org
        // 101's own record puts 1001 in 2009.
        assertEquals(map(102L, map(2002L, set(1004L, 1002L), 2001L, set(1001L)), 101L, map(2001L, set(1001L))),
                service.getMaterialByOrgAndMaterialCategory(map(102L, null, 101L, set(2001L))));
        assertNull(service.getMaterialByOrgAndMaterialCategory(null));
    }
}
