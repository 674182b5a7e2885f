/*
 * Resolves material accounting records into organization-level mappings, in two directions: from
 * material to material category, and from category to its set of materials. Each public method
 * first splits the requested organizations into those with an explicit id set and those with a
 * null set, meaning no restriction. It then builds one DataSet from several ORM inputs on
 * bd_materialcalinfo, covering organization-private rows and globally shared rows. Its resolve
 * step then fills private results per organization and merges the shared rows in afterwards.
 */
package kd.bd.assistant.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.assistant.api.MaterialCategoryService;
import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

/**
 * Stateless apart from the static logger, so one instance can serve concurrent calls.
 */
public class MaterialCategoryServiceImpl implements MaterialCategoryService {
    private static Log logger = LogFactory.getLog(MaterialCategoryServiceImpl.class);

    /**
     * 按组织、物料查询已审核的物料核算信息，返回各组织下物料对应的物料分类
     * 组织私有的核算信息优先，其余物料取共享核算信息的物料分类
     *
     * @param map 组织：物料id集合，集合为空值时取该组织可用的全部物料
     * @return 组织：(物料id：物料分类id)，传入为空时返回null
     */
    @Override
    public Map<Long, Map<Long, Long>> getMaterialCategoryByOrgAndMaterial(Map<Long, Set<Long>> map) {
        logger.info("物料核算信息传入参数" + map);
        // A null or empty request returns null rather than an empty map, so callers must
        // null-check.
        if (map == null || map.isEmpty()) {
            logger.info("物料核算信息返回参数" + null);
            return null;
        }
        // The algo context is closed only after resolving finishes, because the DataSet is read
        // lazily while the rows are iterated.
        try (AlgoContext context = Algo.newContext()) {
            Set<Long> hasMaterialOrgIds = new HashSet<>(16);
            Set<Long> noMaterialOrgIds = new HashSet<>(16);
            Set<Long> materialids = new HashSet<>(16);
            for (Map.Entry<Long, Set<Long>> longSetEntry : map.entrySet()) {
                Long orgid = longSetEntry.getKey();
                Set<Long> set = longSetEntry.getValue();
                // A null set means no material filter for that org. An empty but non-null set
                // still puts the org in the filtered group while adding no ids.
                if (set == null) {
                    noMaterialOrgIds.add(orgid);
                } else {
                    hasMaterialOrgIds.add(orgid);
                    // Material ids from all orgs are merged into one set, so the private query can
                    // return rows an org did not ask for; the resolve step filters those out
                    // again.
                    materialids.addAll(set);
                }
            }
            DataSet ds = getMaterialCalInfoDSByOrgMaterial(hasMaterialOrgIds, materialids, noMaterialOrgIds);
            return resolveMaterialCalInfoDS2Category(ds, map);
        }
    }

    /**
     * 将查询结果解析，返回需要的格式
     *
     * @param map 组织：物料id集合
     */
    private Map<Long, Map<Long, Long>> resolveMaterialCalInfoDS2Category(DataSet ds, Map<Long, Set<Long>> map) {

        //第一次是确定当前查询的物料的共享物料分类
        Map<Long, Long> publicMap = new HashMap<>(16);
        //返回的map
        Map<Long, Map<Long, Long>> resultMap = new HashMap<>(16);
        // Shared rows are keyed by material alone and ignore createorg. Private rows are keyed by
        // their creating org.
        for (Row row : ds) {
            Long createorg = row.getLong("createorg");
            Long masterid = row.getLong("masterid");
            String ctrlstrategy = row.getString("ctrlstrategy");
            Long materialCategory = row.getLong("group");
            //5为共享，7为组织私有
            if (BaseDataService.CTRLSTRATEGY_GLOBAL_SHARE.equals(ctrlstrategy)) {
                // If several shared rows carry the same material, the last row read wins.
                publicMap.put(masterid, materialCategory);
            } else if (BaseDataService.CTRLSTRATEGY_PRIVATE.equals(ctrlstrategy)) {
                // The org entry is created before the membership check, so an org whose private
                // rows are all skipped still ends up with an empty map.
                Map<Long, Long> orgMaterialCategoryMap = resultMap.computeIfAbsent(createorg, k -> new HashMap<>(16));
                Set<Long> materialids = map.get(createorg);
                if (materialids != null && !materialids.contains(masterid)) {
                    continue;
                }
                orgMaterialCategoryMap.put(masterid, materialCategory);
            }
        }
        // When no shared rows exist, orgs without private rows are absent from the result.
        if (publicMap.isEmpty()) {
            return resultMap;
        }
        for (Map.Entry<Long, Set<Long>> longSetEntry : map.entrySet()) {
            Long createorg = longSetEntry.getKey();
            Set<Long> materialids = longSetEntry.getValue();
            // From here on, every requested org has an entry, even if it stays empty.
            Map<Long, Long> orgMaterialCategoryMap = resultMap.computeIfAbsent(createorg, k -> new HashMap<>(16));
            if (materialids == null) {
                //如果没有给定物料，则把查出的所有共享结果合并进去
                publicMap.forEach(orgMaterialCategoryMap::putIfAbsent);
            } else {
                for (Long materialid : materialids) {
                    Long materialCategory = publicMap.get(materialid);
                    // Materials with neither a private nor a shared row are left out of the org's
                    // map rather than mapped to null.
                    if (materialCategory != null) {
                        orgMaterialCategoryMap.putIfAbsent(materialid, materialCategory);
                    }
                }
            }
        }
        return resultMap;
    }

    /**
     * 根据组织、物料ids查询已审核的物料核算信息
     *
     * @param hasMaterialOrgIds 有传入物料的工作单元
     * @param materialids       物料id合集
     * @param noMaterialOrgIds  未传入物料的工作单元
     */
    private DataSet getMaterialCalInfoDSByOrgMaterial(Set<Long> hasMaterialOrgIds, Set<Long> materialids, Set<Long> noMaterialOrgIds) {
        List<Input> inputs = new ArrayList<>(16);
        Set<Long> batchMatIds = new HashSet<>(16);
        QFilter filter = new QFilter("status", "=", "C");
        // Once the unfiltered query for no-material orgs has fetched every shared row, later
        // batches skip the shared input so those rows are not read again.
        boolean needQueryAllShare = true;
        if (noMaterialOrgIds != null && !noMaterialOrgIds.isEmpty()) {
            inputs.addAll(getInputsByMaterialFilter(filter, noMaterialOrgIds, null, needQueryAllShare));
            needQueryAllShare = false;
        }
        //物料id按每批50000个分批查询
        for (Long materialid : materialids) {
            batchMatIds.add(materialid);
            // Ids are flushed in batches of 50000. For 120000 ids, the loop emits two full batches
            // and the call after the loop sends the remaining 20000.
            if (batchMatIds.size() >= 50000) {
                inputs.addAll(getInputsByMaterialFilter(filter, hasMaterialOrgIds, batchMatIds, needQueryAllShare));
                // A fresh set is needed because the flushed set is now referenced by the filters
                // already built.
                batchMatIds = new HashSet<>(50000);
            }
        }
        // The remainder is always sent, even when it is empty because the count was an exact
        // multiple of the batch size.
        inputs.addAll(getInputsByMaterialFilter(filter, hasMaterialOrgIds, batchMatIds, needQueryAllShare));
        // All inputs are combined into one DataSet, so its rows are a concatenation of the private
        // and shared queries.
        return Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new OrmInput[inputs.size()]));
    }

    /**
     * 查询inputs
     *
     * @param filter             筛选条件
     * @param orgIds             组织id集合
     * @param materialIds        物料id集合
     * @param needQueryAllShare  是否同时查询共享的核算信息
     */
    private List<Input> getInputsByMaterialFilter(QFilter filter, Set<Long> orgIds, Set<Long> materialIds, boolean needQueryAllShare) {
        List<Input> inputs = new ArrayList<>(4);
        // The private filter limits rows to the given creating orgs. A null materialIds means
        // every material of those orgs.
        QFilter privateFilter = new QFilter("createorg", "in", orgIds);
        if (materialIds != null) {
            privateFilter.and("masterid", "in", materialIds);
        }
        privateFilter.and("ctrlstrategy", "=", BaseDataService.CTRLSTRATEGY_PRIVATE);
        privateFilter.and(filter);
        // Both inputs select the same four columns, which the resolve methods read by name.
        inputs.add(new OrmInput(this.getClass().getName(), "bd_materialcalinfo", "createorg,masterid,ctrlstrategy,group", privateFilter.toArray()));
        if (!needQueryAllShare) {
            return inputs;
        }
        // The shared filter has no org condition, because shared records apply to every requested
        // org.
        QFilter shareFilter = new QFilter("ctrlstrategy", "=", BaseDataService.CTRLSTRATEGY_GLOBAL_SHARE);
        if (materialIds != null) {
            shareFilter.and("masterid", "in", materialIds);
        }
        shareFilter.and(filter);
        inputs.add(new OrmInput(this.getClass().getName(), "bd_materialcalinfo", "createorg,masterid,ctrlstrategy,group", shareFilter.toArray()));
        return inputs;
    }


    /**
     * This is the reverse lookup: for each org, every material grouped under its category, with a
     * null category set meaning all categories. Unlike the other lookup, it closes the DataSet
     * itself in the finally block.
     */
    public Map<Long, Map<Long, Set<Long>>> getMaterialByOrgAndMaterialCategory(Map<Long, Set<Long>> map) {
        logger.info("物料核算信息传入参数" + map);
        if (map == null || map.isEmpty()) {
            logger.info("物料核算信息返回参数" + null);
            return null;
        }
        Set<Long> hasCategoryOrgIds = new HashSet<>(16);
        Set<Long> noCategoryOrgIds = new HashSet<>(16);
        Set<Long> allMaterialCategoryIds = new HashSet<>(16);
        for (Map.Entry<Long, Set<Long>> longSetEntry : map.entrySet()) {
            // The same null-versus-present split as in the material lookup, but on category ids.
            if (longSetEntry.getValue() == null) {
                noCategoryOrgIds.add(longSetEntry.getKey());
            } else {
                hasCategoryOrgIds.add(longSetEntry.getKey());
                allMaterialCategoryIds.addAll(longSetEntry.getValue());
            }
        }
        DataSet ds = getMaterialCalInfoDSByOrgMaterialCategory(hasCategoryOrgIds, allMaterialCategoryIds, noCategoryOrgIds);
        try {
            return resolveMaterialCalInfoDS2Material(ds, map);
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
    }

    /**
     * 将查询结果解析，返回需要的格式
     *
     * @param map 组织：物料分类id集合
     */
    private Map<Long, Map<Long, Set<Long>>> resolveMaterialCalInfoDS2Material(DataSet ds, Map<Long, Set<Long>> map) {

        //第一次是确定当前查询的物料分类下的共享物料
        Map<Long, Set<Long>> publicMap = new HashMap<>(16);
        //返回的map
        Map<Long, Map<Long, Set<Long>>> resultMap = new HashMap<>(16);
        for (Row row : ds) {
            Long createorg = row.getLong("createorg");
            Long masterid = row.getLong("masterid");
            String ctrlstrategy = row.getString("ctrlstrategy");
            Long materialCategory = row.getLong("group");
            //5为共享，7为组织私有
            if (BaseDataService.CTRLSTRATEGY_GLOBAL_SHARE.equals(ctrlstrategy)) {
                // Shared materials are grouped by category, and the set drops duplicate rows.
                Set<Long> materialids = publicMap.computeIfAbsent(materialCategory, (k) -> new HashSet<>(16));
                materialids.add(masterid);
            } else if (BaseDataService.CTRLSTRATEGY_PRIVATE.equals(ctrlstrategy)) {
                Set<Long> categoryIds = map.get(createorg);
                // The check runs before computeIfAbsent here, so orgs whose private rows are all
                // filtered out get no entry.
                if (categoryIds != null && !categoryIds.contains(materialCategory)) {
                    continue;
                }
                Map<Long, Set<Long>> orgCategoryMaterialMap = resultMap.computeIfAbsent(createorg, k -> new HashMap<>(16));
                Set<Long> materialids = orgCategoryMaterialMap.computeIfAbsent(materialCategory, k -> new HashSet<>(16));
                materialids.add(masterid);
            }
        }
        //没有共享物料时直接返回私有结果
        if (publicMap.isEmpty()) {
            // With no shared rows, orgs that had no private matches do not appear in the result.
            return resultMap;
        }
        for (Map.Entry<Long, Set<Long>> longSetEntry : map.entrySet()) {
            Long orgid = longSetEntry.getKey();
            Set<Long> materialCategorys = longSetEntry.getValue();
            Map<Long, Set<Long>> orgCategoryMaterialMap = resultMap.computeIfAbsent(orgid, k -> new HashMap<>(16));
            if (materialCategorys == null) {
                //如果没有传入物料分类，向结果集中加入所有的共享物料
                for (Map.Entry<Long, Set<Long>> materialCategory2matIds : publicMap.entrySet()) {
                    Set<Long> materialids = orgCategoryMaterialMap.computeIfAbsent(materialCategory2matIds.getKey(), k -> new HashSet<>(16));
                    // Shared materials are added with addAll, not putIfAbsent. A material with a
                    // private row under category X and a shared row under category Y therefore
                    // shows up under both X and Y for that org.
                    materialids.addAll(materialCategory2matIds.getValue());
                }
            } else {
                for (Long materialCategory : materialCategorys) {
                    // Requested categories with no shared materials are skipped, so no empty set
                    // is created for them.
                    if (publicMap.get(materialCategory) == null) {
                        continue;
                    }
                    Set<Long> materialids = orgCategoryMaterialMap.computeIfAbsent(materialCategory, k -> new HashSet<>(16));
                    materialids.addAll(publicMap.get(materialCategory));
                }
            }

        }
        return resultMap;
    }

    /**
     * 根据组织、物料分类ids查询已审核的物料核算信息
     *
     * @param hasCategoryOrgIds    有传入物料分类的工作单元
     * @param allMaterialCategoryIds       物料分类id合集
     * @param noCategoryOrgIds  未传入物料分类的工作单元
     */
    private DataSet getMaterialCalInfoDSByOrgMaterialCategory(Set<Long> hasCategoryOrgIds, Set<Long> allMaterialCategoryIds, Set<Long> noCategoryOrgIds) {
        List<Input> inputs = new ArrayList<>(16);
        QFilter filter = new QFilter("status", "=", "C");
        // This flag is never cleared, so both calls below include a shared input. Shared rows
        // fetched twice collapse because they are collected in sets.
        boolean needQueryAllShare = true;
        if (noCategoryOrgIds != null && !noCategoryOrgIds.isEmpty()) {
            // Orgs with no category filter query every category, private and shared.
            inputs.addAll(getInputsByMaterialCategoryFilter(filter, noCategoryOrgIds, null, needQueryAllShare));
        }
        // The category ids are sent in a single list with no batching, unlike the material path.
        inputs.addAll(getInputsByMaterialCategoryFilter(filter, hasCategoryOrgIds, allMaterialCategoryIds, needQueryAllShare));
        return Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new OrmInput[inputs.size()]));
    }

    /**
     * 查询inputs
     *
     * @param filter             筛选条件
     * @param orgIds             组织id集合
     * @param materialCategoryIds        物料分类id集合
     * @param needQueryAllShare  是否同时查询共享的核算信息
     */
    private List<Input> getInputsByMaterialCategoryFilter(QFilter filter, Set<Long> orgIds, Set<Long> materialCategoryIds, boolean needQueryAllShare) {
        List<Input> inputs = new ArrayList<>(4);
        // This mirrors getInputsByMaterialFilter but filters on the group (category) field instead
        // of masterid.
        QFilter privateFilter = new QFilter("createorg", "in", orgIds);
        if (materialCategoryIds != null) {
            privateFilter.and("group", "in", materialCategoryIds);
        }
        privateFilter.and("ctrlstrategy", "=", BaseDataService.CTRLSTRATEGY_PRIVATE);
        privateFilter.and(filter);
        inputs.add(new OrmInput(this.getClass().getName(), "bd_materialcalinfo", "createorg,masterid,ctrlstrategy,group", privateFilter.toArray()));
        if (!needQueryAllShare) {
            return inputs;
        }
        // The shared input again has no org condition, and a null category set means every shared
        // record with status C.
        QFilter shareFilter = new QFilter("ctrlstrategy", "=", BaseDataService.CTRLSTRATEGY_GLOBAL_SHARE);
        if (materialCategoryIds != null) {
            shareFilter.and("group", "in", materialCategoryIds);
        }
        shareFilter.and(filter);
        inputs.add(new OrmInput(this.getClass().getName(), "bd_materialcalinfo", "createorg,masterid,ctrlstrategy,group", shareFilter.toArray()));
        return inputs;
    }


}
