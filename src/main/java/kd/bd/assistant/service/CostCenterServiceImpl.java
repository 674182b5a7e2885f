/*
 * Resolves cost centers for business documents in two steps. getMappingFieldByEntity reads the
 * enabled field-mapping configuration for a document, optionally narrowed to one bill type, and
 * groups source field and type pairs by cost center field. getCostCenterByMappingParam takes, for
 * each document, lists of source data id and type pairs plus a business date. For each list it
 * picks the first cost center whose validity window contains that date. Source-to-cost-center rows
 * are looked up first in a per-call map, then in the shared application cache, and only keys found
 * in neither are queried and then written back to both.
 */
package kd.bd.assistant.service;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.assistant.api.CostCenterService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 *  成本中心取值配置接口
 */
public class CostCenterServiceImpl implements CostCenterService {

    protected static final Log logger = LogFactory.getLog(CostCenterServiceImpl.class);
    /** 成本中心 */
    private static final String COST_CENTER = "costcenter";
    /** 名称 */
    private static final String NAME = "name";
    /** 生效日期 */
    private static final String EFFECT_DATE = "effectdate";
    /** 失效日期 */
    private static final String EXP_DATE = "expdate:";

    /**
    * @Description : 获取源字段与目标字段的映射
    * @Param       : [entityNumber(单据标识), billTypeId(单据类型id:可为空)]
    * @Return      : java.util.Map<java.lang.String,java.util.List<org.apache.commons.lang3.tuple.Pair<java.lang.String,java.lang.String>>>
    * 队列org.apache.commons.lang3.tuple.Pair : S 成本中心字段  ->  T  第一个字符串为来源基础资料  第二个字符串为来源基础资料类型
    */
    @Override
    public Map<String, List<Pair<String, String>>> getMappingFieldByEntity(String entityNumber, Long billTypeId) {
        logger.info("成本中心取值配置接口入参:entityNumber{}，billTypeId:{}", entityNumber, billTypeId);
        // A null or empty document number returns null rather than an empty map, so callers must
        // handle both outcomes.
        if (StringUtils.isEmpty(entityNumber)) {
            logger.info("单据编码为空");
            return null;
        }
        // 单据标识 查成本中心字段映射表
        QFilter qFilter = new QFilter("businessbill", "=", entityNumber);
        // Only configuration records marked enabled are considered.
        qFilter.and("enable", "=", Boolean.TRUE);
        // 单据类型 为空则忽略
        if (!(billTypeId == null || billTypeId == 0)) {
            qFilter.and("billtype", "=", billTypeId);
        }
        Map<String, List<Pair<String, String>>> mappingField = new HashMap<>(2);
        // 成本中心取值配置信息
        Map<Object, DynamicObject> costCenterFiledEntityMap = BusinessDataServiceHelper.loadFromCache(
                "bos_costcenterfieldmap", qFilter.toArray());
        // No matching configuration yields an empty map, not null.
        if (CollectionUtils.isEmpty(costCenterFiledEntityMap)) {
            return mappingField;
        }
        // Entries from all matching configuration records are merged into one map. When two rows
        // name the same cost center field, their pairs are appended in iteration order, e.g. two
        // rows for field f give f -> [(srcA,typeA),(srcB,typeB)].
        for (Map.Entry<Object, DynamicObject> costCenterFiledEntity : costCenterFiledEntityMap.entrySet()) {
            DynamicObject costCenterFiled = costCenterFiledEntity.getValue();
            DynamicObjectCollection entryEntity = costCenterFiled.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryEntity) {
                // 成本中心字段
                String costCenterField = entry.getString("costcenterfield");
                // 来源基础资料
                String sourceField = entry.getString("sourcefield");
                // 来源基础资料类型
                String sourceFieldType = entry.getString("sourcefieldtype");
                mappingField.computeIfAbsent(costCenterField,
                                s -> new ArrayList<>())
                        .add(Pair.of(sourceField, sourceFieldType));
            }
        }
        logger.info("成本中心取值配置接口返回值:{}",SerializationUtils.toJsonString(mappingField));
        return mappingField;
    }

    /**
    * @Description : 根据映射参数下返回成本中心
    * @Param       : [data]
    * @Return      : java.util.Map<class java.lang.String,class java.lang.Object>
    *  参数 key为映射转换的id及类型 value 为单据日期
    *  返回success 成功标识  message 失败提示  data 成本中心id及名称集合
    */
    @Override
    public Map<String, Object> getCostCenterByMappingParam(List<Pair<List<List<Pair<Long, String>>>, Date>> data) {
        logger.info("成本中心映射配置接口入参:{}", SerializationUtils.toJsonString(data));
        // Per-call cache keyed by "sourceDataId@sourceType". It spares repeated AppCache reads for
        // the same key within one request and is discarded when the call returns.
        Map<String, List<Map<String, Object>>> localCache = new HashMap<>(16);
        // Empty input returns success false with null data.
        if (CollectionUtils.isEmpty(data)) {
            logger.info("映射参数为空");
            return buildResultMap(Boolean.FALSE, "mappingParam is empty", null);
        }
        // 返回值 集合<单据 ,多个成本中心>
        List<List<Pair<Long, String>>> idCostCenterIdNameList = new ArrayList<>();
        try {
            // First pass: collect the ids and types of every key that neither cache holds, so a
            // single query can load them all.
            Set<Long> sourceDataIds = new HashSet<>(16);
            Set<String> sourceTypes = new HashSet<>(16);
            for (Pair<List<List<Pair<Long, String>>>, Date> dataEntry : data) {
                for (List<Pair<Long, String>> mappingList : dataEntry.getKey()) {
                    for (Pair<Long, String> pair : mappingList) {
                        Long sourceDataId = pair.getKey();
                        String sourceType = pair.getValue();
                        String dimensionKey = sourceDataId + "@" + sourceType;
                        List<Map<String, Object>> cacheData = getCacheData(dimensionKey, localCache);
                        if (CollectionUtils.isEmpty(cacheData)) {
                            sourceDataIds.add(pair.getKey());
                            sourceTypes.add(pair.getValue());
                        }
                    }
                }
            }
            if (!CollectionUtils.isEmpty(sourceDataIds) && !CollectionUtils.isEmpty(sourceTypes)) {
                // 构建查询参数
                QFilter qFilter = new QFilter("entryentity.sourcetype", "in", sourceTypes);
                qFilter.and("entryentity.sourcedata", "in", sourceDataIds);
                // 建立关系  维度 对应 成本中心信息
                Map<String, List<Map<String, Object>>> costCenterSourceMap = new HashMap<>(16);
                // 成本中心来源
                DynamicObjectCollection costCenterSourceDc = QueryServiceHelper.query("bos_costcentersourcemap",
                        "id,costcenter.name,costcenter,effectdate,expdate,entryentity.sourcedata,entryentity.sourcetype",
                        new QFilter[] {qFilter});
                // Each row is one source entry of a cost center record. Rows are grouped by their
                // own id@type key, so one key can carry several cost centers with different
                // validity windows.
                costCenterSourceDc.forEach(
                        s -> {
                            Long sourceDataId = s.getLong("entryentity.sourcedata");
                            String sourceType = s.getString("entryentity.sourcetype");
                            String dimensionKey = sourceDataId + "@" + sourceType;
                            Map<String, Object> sourceParam = new HashMap<>(3);
                            sourceParam.put(COST_CENTER, s.getString(COST_CENTER));
                            sourceParam.put(NAME, s.getString("costcenter.name"));
                            sourceParam.put(EFFECT_DATE, s.getDate(EFFECT_DATE));
                            sourceParam.put(EXP_DATE, s.getDate("expdate"));
                            costCenterSourceMap.computeIfAbsent(dimensionKey, c -> new ArrayList<>())
                                    .add(sourceParam);
                        });
                // Keys with no matching rows are never written, so they are looked up again by the
                // query on later calls.
                if (!CollectionUtils.isEmpty(costCenterSourceMap)) {
                    for (Map.Entry<String, List<Map<String, Object>>> costCenterSource : costCenterSourceMap.entrySet()) {
                        setCacheData(costCenterSource.getKey(), costCenterSource.getValue(),  localCache);
                    }
                }
            }
            // Second pass: build one result list per document, in input order, holding one (id,
            // name) pair per mapping list.
            for (Pair<List<List<Pair<Long, String>>>, Date> value : data) {
                // 单据的所有成本中心id集合
                List<Pair<Long, String>> costCenterIdNames = new ArrayList<>(8);
                Date bizDate = value.getValue();
                // A missing business date falls back to the current time.
                if (bizDate == null) {
                    bizDate = new Date();
                }
                for (List<Pair<Long, String>> mappingList : value.getKey()) {
                    // These defaults are returned when no source in the list yields a valid cost
                    // center: id 0 and an empty name.
                    Long costCenterId = 0L;
                    String name = "";
                    boolean isBreak = false;
                    // Sources are tried in order and the first one with a window containing the
                    // date wins; isBreak carries the inner break out to this loop. Example: for
                    // [(101,a),(202,b)], if 101@a has no row valid on the date, 202@b is tried
                    // next.
                    for (Pair<Long, String> pair : mappingList) {
                        if (isBreak) {
                            break;
                        }
                        Long sourceDataId = pair.getKey();
                        String sourceType = pair.getValue();
                        String dimensionKey = sourceDataId + "@" + sourceType;
                        List<Map<String, Object>> costCenterSourceCacheList = getCacheData(dimensionKey,  localCache);
                        if (costCenterSourceCacheList == null || costCenterSourceCacheList.isEmpty()) {
                            continue;
                        }
                        for (Map<String, Object> costCenterSourceCache : costCenterSourceCacheList) {
                            Date effectDate = parseDate(costCenterSourceCache.get(EFFECT_DATE));
                            Date expDate = parseDate(costCenterSourceCache.get(EXP_DATE));
                            // Rows that lack either date, or whose text form fails to parse, are
                            // skipped.
                            if (effectDate == null || expDate == null) {
                                continue;
                            }
                            // The window is half-open: a business date equal to the effective
                            // instant matches, one equal to the expiry instant does not.
                            if (bizDate.getTime() >= effectDate.getTime() && bizDate.getTime() < expDate.getTime()) {
                                // The cost center id was stored as a string via getString, so it
                                // is parsed back to a long here. A non-numeric value throws into
                                // the catch below.
                                costCenterId = Long.parseLong((String) costCenterSourceCache.get(COST_CENTER));
                                name = String.valueOf(costCenterSourceCache.get(NAME));
                                isBreak = true;
                                break;
                            }
                        }
                    }
                    costCenterIdNames.add(Pair.of(costCenterId, name));
                }
                idCostCenterIdNameList.add(costCenterIdNames);
            }
        } catch (Exception e) {
            // Any failure returns success false with the exception message and the results built
            // so far, which may cover only the earlier documents.
            return buildResultMap(Boolean.FALSE, e.getMessage(), idCostCenterIdNameList);
        }
        logger.info("成本中心映射配置接口返回值:{}",SerializationUtils.toJsonString(idCostCenterIdNameList));
        return buildResultMap(Boolean.TRUE, "", idCostCenterIdNameList);
    }

    /**
     * Returns a Date unchanged; otherwise parses its string form as yyyy-MM-dd HH:mm:ss. A null or
     * unparsable value is logged and yields null. A new formatter is created on each call because
     * SimpleDateFormat holds mutable parsing state.
     */
    private static Date parseDate(Object dateValue) {
        if (dateValue instanceof Date) {
            return (Date) dateValue;
        }
        Date date = null;
        // 创建 SimpleDateFormat 对象并指定日期格式
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // 使用 parse 方法将字符串转换为 Date 对象
            date = sdf.parse(String.valueOf(dateValue));
        } catch (ParseException e) {
            logger.error(e.getMessage());
        }
        return date;
    }


    /**
     * Result shape shared by every return of getCostCenterByMappingParam: a success flag, a
     * message and the data.
     */
    private Map<String, Object> buildResultMap(Boolean success, String message, Object data) {
        Map<String, Object> resultCostCenterMap = new HashMap<>(3);
        // 状态
        resultCostCenterMap.put("success", success);
        // 错误信息
        resultCostCenterMap.put("message", message);
        // 返回信息
        resultCostCenterMap.put("data", data);
        return resultCostCenterMap;
    }
    
    /**
     * Reads the per-call map first, then the "macc" AppCache region under "costcenter:" plus the
     * key, copying a shared-cache hit into the per-call map. Empty keys and cache errors both
     * return null, which callers treat as a miss.
     */
    private List<Map<String, Object>> getCacheData(String cacheKey, Map<String, List<Map<String, Object>>> localCache) {
        try {
            if (StringUtils.isEmpty(cacheKey)) {
                return null;
            }
            if (localCache.containsKey(cacheKey)) {
                return localCache.get(cacheKey);
            }
            List<Map<String, Object>> cacheData = AppCache.get("macc").get("costcenter:" + cacheKey, List.class);
            if (cacheData != null) {
                localCache.put(cacheKey, cacheData);
            }
            return cacheData;
        } catch (Exception ex) {
            logger.error("cacheKey：{} 获取缓存失败：{}，", cacheKey, ex.getMessage());
            return null;
        }
    }
    
    /**
     * Writes to the per-call map first, so the value stays visible for the rest of this call even
     * if the shared cache put fails. Errors are only logged.
     */
    private void setCacheData(String cacheKey, List<Map<String, Object>> cacheData,  Map<String, List<Map<String, Object>>> localCache) {
        try {
            localCache.put(cacheKey, cacheData);
            AppCache.get("macc").put("costcenter:" + cacheKey, cacheData);
        } catch (Exception ex) {
            logger.error("cacheKey：{} 设置缓存失败：{}，", cacheKey, ex.getMessage());
        }
    }

    private Map<String, List<Pair<String, String>>> getCostCenterConfigCache(String entityName) {
        Map<String, List<Pair<String, String>>> data = new HashMap<>(8);
        if (StringUtils.isEmpty(entityName)) {
            return data;
        }
        String cacheKey = entityName.concat(COST_CENTER).concat("config"); // costcenterconfig
        Map<String, List<Map<String, String>>> cacheData = AppCache.get("macc").get("costcenter:" + cacheKey, Map.class);
        if (cacheData != null && !cacheData.isEmpty()) {
            for (Map.Entry<String, List<Map<String, String>>> configEntry : cacheData.entrySet()) {
                String fillKey = configEntry.getKey();
                List<Map<String, String>> fillConfig = configEntry.getValue();
                List<Pair<String, String>> transfer = new ArrayList<>(fillConfig.size());
                for (Map<String, String> configMap : fillConfig) {
                    String key = configMap.get("key");
                    String value = configMap.get("value");
                    transfer.add(Pair.of(key, value));
                }
                data.put(fillKey, transfer);
            }
        }
        return data;
    }
}
