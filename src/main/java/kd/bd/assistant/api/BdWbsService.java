/*
 * Declares a WBS query by project number, WBS number and three Boolean flags.
 */
package kd.bd.assistant.api;

import java.util.Map;

/**
 * WBS查询服务
 */
public interface BdWbsService {
    Map<String, Object> queryBdWbs(String projectNum, String wbsNum, Boolean isCheck, Boolean isInvoice, Boolean isPlan);
}
