/*
 * Declares two lookups keyed by org id: one gives an id per id, the other a set per id.
 */
package kd.bd.assistant.api;

import java.util.Map;
import java.util.Set;

/**
 * 物料分类服务
 */
public interface MaterialCategoryService {
    Map<Long, Map<Long, Long>> getMaterialCategoryByOrgAndMaterial(Map<Long, Set<Long>> map);

    Map<Long, Map<Long, Set<Long>>> getMaterialByOrgAndMaterialCategory(Map<Long, Set<Long>> map);
}
