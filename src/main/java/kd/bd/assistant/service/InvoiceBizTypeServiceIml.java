/*
 * Looks up the invoice business type configured for a given invoice type and business id. It
 * returns a JSON object with a success flag plus either the matching number and id or a localized
 * description of why none was found.
 */
package kd.bd.assistant.service;

import com.alibaba.fastjson.JSONObject;

import kd.bd.assistant.api.InvoiceBizTypeService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InvoiceBizTypeServiceIml implements InvoiceBizTypeService {
    @Override
    public JSONObject getInvoiceBizType(Long invoiceTypeId, String bizId) {
        JSONObject result = new JSONObject();
        try {
            // A null or zero invoice type and a blank business id are both rejected before any
            // query runs.
            if (invoiceTypeId == null || invoiceTypeId == 0) {
                result.put("success", Boolean.FALSE);
                result.put("description", ResManager.loadKDString("invoiceTypeId为空","InvoiceBizTypeServiceIml_0", "bd-assistant-mservice",new Object[0]));
                return result;
            }
            if (StringUtils.isBlank(bizId)) {
                result.put("success", Boolean.FALSE);
                result.put("description", ResManager.loadKDString("bizId为空","InvoiceBizTypeServiceIml_1", "bd-assistant-mservice",new Object[0]));
                return result;
            }
            // Both filters must hold: a record matches only when its multi-select invoice types
            // include invoiceTypeId and its multi-select businesses include bizId.
            DynamicObject[] invoiceBizTypes = BusinessDataServiceHelper.load("bd_invoicebiztype", "number,id", new QFilter[]{
                    new QFilter("mulinvoicetype.fbasedataid","=", invoiceTypeId),
                    new QFilter("mulbiz.fbasedataid", "=", bizId)
            });
            // When several records match, only the first one loaded is returned.
            if(invoiceBizTypes != null && invoiceBizTypes.length > 0){
                result.put("success", Boolean.TRUE);
                result.put("number",invoiceBizTypes[0].get("number") );
                result.put("id",invoiceBizTypes[0].get("id") );
            }else{
                result.put("success", Boolean.FALSE);
                result.put("description", ResManager.loadKDString("未设置该发票业务类型","InvoiceBizTypeServiceIml_2", "bd-assistant-mservice",new Object[0]));
            }
        } catch (Exception e) {
            // Any failure during the load is reported as success false, with the exception message
            // inserted into the localized template.
            result.put("success", Boolean.FALSE);
            String description = String.format(ResManager.loadKDString("获取发票业务类型失败：%s", "InvoiceBizTypeServiceIml_3", "bd-assistant-mservice", new Object[0]), e.getMessage());
            result.put("description",description);
        }
        return result;
    }
}
