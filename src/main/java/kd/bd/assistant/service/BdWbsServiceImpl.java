/*
 * Looks up WBS records in bd_wbs by project number, WBS number and three optional flags, and
 * returns them as a map with success, errorMsg and data keys. Each non-blank text argument and
 * each non-null flag adds one equality filter to the load call. Each loaded record becomes a flat
 * map holding its WBS fields and the fields of its referenced project. Failures are reported in
 * the result map rather than thrown.
 */
package kd.bd.assistant.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.assistant.api.BdWbsService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BdWbsServiceImpl implements BdWbsService {
    /**
     * Logs the call's arguments, its full result and any exception.
     */
    private static final Log logger = LogFactory.getLog(BdWbsServiceImpl.class);

    /**
     * 查询WBS信息
     *
     * @param projectNum 项目号
     * @param wbsNum 项目WBS编号
     * @param isCheck 是否验收
     * @param isInvoice 是否开票
     * @param isPlan 是否生成计划
     */
    @Override
    public Map<String, Object> queryBdWbs(String projectNum, String wbsNum, Boolean isCheck, Boolean isInvoice, Boolean isPlan) {

        // 初始化返回结果
        Map<String, Object> resultMap = new HashMap<>(3);
        // The defaults describe a failure, so the early return and the catch branch both leave
        // success false and data null; only a finished query sets success to true.
        resultMap.put("success", false);
        resultMap.put("errorMsg", "");
        resultMap.put("data", null);

        try {
            // At least one of the two numbers is required, so flags alone are rejected without a
            // query, e.g. both numbers blank and isCheck true.
            if (StringUtils.isBlank(projectNum) && StringUtils.isBlank(wbsNum)) {
                resultMap.put("errorMsg", ResManager.loadKDString("项目号和wbs编码至少录入一个", "BdWbsServiceImpl_0", "bd-assistant-mservice", new Object[0]));
                return resultMap;
            }

            // Null flags are logged as empty text through getBooleanString.
            logger.info(String.format("查询bd_wbs服务参数，项目号：%1$s，wbs编码:%2$s,isCheck:%3$s,isInvoice:%4$s,isPlan:%5$s",
                    projectNum, wbsNum, getBooleanString(isCheck), getBooleanString(isInvoice), getBooleanString(isPlan)));

            List<QFilter> qFilterList = new ArrayList<>();
            // 项目号
            if (StringUtils.isNotBlank(projectNum)) {
                qFilterList.add(new QFilter("project.number", "=", projectNum));
            }
            // WBS编码
            if (StringUtils.isNotBlank(wbsNum)) {
                qFilterList.add(new QFilter("number", "=", wbsNum));
            }
            // 是否验收
            if (isCheck != null) {
                qFilterList.add(new QFilter("ischeck", "=", isCheck));
            }
            // 是否开票
            if (isInvoice != null) {
                qFilterList.add(new QFilter("isinvoice", "=", isInvoice));
            }
            // 是否生成计划
            if (isPlan != null) {
                qFilterList.add(new QFilter("isplan", "=", isPlan));
            }

            DynamicObject[] wbsColl = BusinessDataServiceHelper.load("bd_wbs", "project, id, number, name, isplan, ischeck, isinvoice, level",
                    qFilterList.toArray(new QFilter[qFilterList.size()]));

            // 组装返回数据
            List<Map<String, Object>> dataList = new ArrayList<>(wbsColl.length);
            for (DynamicObject wbsDyn : wbsColl) {
                Map<String, Object> dataMap = new HashMap<>(16);
                dataMap.put("wbsId", wbsDyn.getLong("id"));
                dataMap.put("wbsNumber", wbsDyn.getString("number"));
                dataMap.put("wbsName", wbsDyn.getString("name"));
                // The project id, number and name are read through the project reference named in
                // the selected fields.
                dataMap.put("projectId", wbsDyn.getLong("project.id"));
                dataMap.put("projectNumber", wbsDyn.getString("project.number"));
                dataMap.put("projectName", wbsDyn.getString("project.name"));
                dataMap.put("isCheck", wbsDyn.getBoolean("ischeck"));
                dataMap.put("isInvoice", wbsDyn.getBoolean("isinvoice"));
                dataMap.put("isPlan", wbsDyn.getBoolean("isplan"));
                dataMap.put("wbsLevel", wbsDyn.getInt("level"));
                dataList.add(dataMap);
            }

            resultMap.put("success", true);
            resultMap.put("data", dataList);

            // The whole result, every row included, is serialized to the log.
            logger.info("查询bd_wbs服务结果：" + SerializationUtils.toJsonString(resultMap));
            return resultMap;
        } catch (Exception e) {
            logger.error("查询bd_wbs服务异常", e);
            // The exception message may be null, which then replaces the empty default.
            resultMap.put("errorMsg", e.getMessage());
            return resultMap;
        }
    }

    /**
     * Returns empty text for null, otherwise "true" or "false".
     */
    private String getBooleanString(Boolean b) {
        return b == null ? "" : b.toString();
    }
}
