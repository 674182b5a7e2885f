/*
 * Checks that getInvoiceBizType finds the type set whose invoice types and businesses both include
 * the given ids, and checks its error results.
 */
package kd.bd.assistant.service;

import static kd.bd.assistant.example.Example.create;
import static kd.bd.assistant.example.Example.entries;
import static kd.bd.assistant.example.Example.save;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bd.assistant.api.InvoiceBizTypeService;

public class InvoiceBizTypeServiceImlTest extends ServiceTestBase {
    private final InvoiceBizTypeService service = new InvoiceBizTypeServiceIml();

    @Test
    public void numberAndIdOfTheTypeSetForInvoiceTypeAndBusiness() {
        // Invoice type 801 is in both sets, so only the business id tells them apart; 803 appears
        // only in IBT01.
        save("bd_invoicebiztype", 800L, "number", "IBT01", "mulinvoicetype", entries(create("mul", 1L, "fbasedataid", 801L),
                create("mul", 2L, "fbasedataid", 803L)), "mulbiz", entries(create("mul", 3L, "fbasedataid", 802L)));
        save("bd_invoicebiztype", 810L, "number", "IBT02", "mulinvoicetype", entries(create("mul", 4L, "fbasedataid", 801L)),
                "mulbiz", entries(create("mul", 5L, "fbasedataid", 812L)));

        JSONObject result = service.getInvoiceBizType(803L, "802");
        assertEquals(true, result.get("success"));
        assertEquals("IBT01", result.get("number"));
        assertEquals(800L, result.get("id"));
        assertEquals("IBT02", service.getInvoiceBizType(801L, "812").get("number"));
    }

    @Test
    public void errorsForEmptyArgumentsAndNoneSet() {
        // A zero invoice type id and a blank business id are each rejected, each with its own
        // description.
        assertEquals("invoiceTypeId为空", service.getInvoiceBizType(0L, "802").get("description"));
        assertEquals("bizId为空", service.getInvoiceBizType(801L, " ").get("description"));
        // Ids that match no set give success false rather than an exception.
        JSONObject result = service.getInvoiceBizType(801L, "999");
        assertEquals(false, result.get("success"));
        assertEquals("未设置该发票业务类型", result.get("description"));
    }
}
