/*
 * Declares a lookup by invoice type id and business id that returns a fastjson JSONObject.
 */
package kd.bd.assistant.api;

import com.alibaba.fastjson.JSONObject;

/**
 * 发票业务类型服务
 */
public interface InvoiceBizTypeService {
    JSONObject getInvoiceBizType(Long invoiceTypeId, String bizId);
}
