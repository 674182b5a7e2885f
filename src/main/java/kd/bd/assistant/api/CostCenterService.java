/*
 * Declares reading a bill entity's cost-center field mappings, and resolving cost centers from
 * dated lists of (id, type) pairs.
 */
package kd.bd.assistant.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 *  成本中心取值配置接口
 */
public interface CostCenterService {
    Map<String, List<Pair<String, String>>> getMappingFieldByEntity(String entityNumber, Long billTypeId);

    Map<String, Object> getCostCenterByMappingParam(List<Pair<List<List<Pair<Long, String>>>, Date>> data);
}
