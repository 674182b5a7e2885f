package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the Kingdee Cosmic platform: the org structure, data of the entity bos_org_structure
 * (view, org, parent).
 */
public class OrgServiceHelper {
    public static final String ORG_STRUCTURE = "bos_org_structure";

    /** The bos_org objects directly under the parent org in the view. */
    public static List<DynamicObject> getDirectSubordinateOrgList(Long orgViewId, Long parentOrgId) {
        List<Object> orgIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ORG_STRUCTURE, "org",
                new QFilter("view", "=", orgViewId).and("parent", "=", parentOrgId).toArray())) {
            orgIds.add(row.get("org"));
        }
        return Arrays.asList(BusinessDataServiceHelper.load("bos_org", "id", new QFilter("id", "in", orgIds).toArray()));
    }

    /** The ids of the org's parents, in any view. */
    public static List<Long> getSuperiorOrgs(Long orgId) {
        Set<Long> parentIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(ORG_STRUCTURE, "parent",
                new QFilter("org", "=", orgId).toArray())) {
            if (row.get("parent") != null) {
                parentIds.add(row.getLong("parent"));
            }
        }
        return new ArrayList<>(parentIds);
    }
}
