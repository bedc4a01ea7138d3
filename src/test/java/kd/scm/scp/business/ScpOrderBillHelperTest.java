/*
 * Tests the order helpers on three scp_order bills that are saved anew before each test. The
 * shipping checks return a map with succed and, on failure, a message. check looks for base
 * quantity left, and getLinkOrder groups equal lines by purchase line. updateSrcOrderData writes
 * shipped quantities into fields chosen by the scene and confirms the order. A test that sets the
 * verifydraftbill parameter clears it in a finally block so that later tests see it unset.
 */
package kd.scm.scp.business;

import static kd.scm.scp.business.ScpHelperExample.add;
import static kd.scm.scp.business.ScpHelperExample.bill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.BillParameterServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.scp.common.ScpVerifyResult;

class ScpOrderBillHelperTest {

    /** Order 3001: line 3101 can still ship, 3102 is shipped; order 3002 is shipped; order 3003 repeats line 3101. */
    @BeforeEach
    void saveOrders() {
        DynamicObject first = bill("scp_order", "id", 3001L, "cfmstatus", "A", "logstatus", "A");
        add(first, "materialentry", "id", 3101L, "pobillid", "9300", "poentryid", "9301", "qty", new BigDecimal("10"),
                "relateoutstockqty", new BigDecimal("2"), "baseqty", new BigDecimal("100"),
                "relateoutstockbaseqty", new BigDecimal("20"));
        add(first, "materialentry", "id", 3102L, "pobillid", "9300", "poentryid", "9302", "qty", new BigDecimal("5"),
                "relateoutstockqty", new BigDecimal("5"), "baseqty", new BigDecimal("50"),
                "relateoutstockbaseqty", new BigDecimal("50"));
        DynamicObject second = bill("scp_order", "id", 3002L, "cfmstatus", "A");
        // The 5 shipped covers qty 4 plus 1 refunded, which the tests treat as fully shipped.
        add(second, "materialentry", "id", 3201L, "qty", new BigDecimal("4"), "sumrefundqty", new BigDecimal("1"),
                "relateoutstockqty", new BigDecimal("5"));
        DynamicObject third = bill("scp_order", "id", 3003L, "cfmstatus", "A", "logstatus", "A");
        add(third, "materialentry", "id", 3301L, "pobillid", "9300", "poentryid", "9301", "qty", new BigDecimal("10"));
        SaveServiceHelper.save(new DynamicObject[] {first, second, third});
    }

    /**
     * With no entry ids the order maps to an empty set.
     */
    private static Map<String, Object> verify(Long orderId, Long... entryIds) {
        Map<Long, Collection<Long>> checkMap = new HashMap<>(1);
        checkMap.put(orderId, new HashSet<>(Arrays.asList(entryIds)));
        return ScpOrderBillHelper.verifyOrderRowCanStock(checkMap);
    }

    @Test
    void getBillNoSetOfConfirmStatusSkipsOtherStatusAndBlankNumbers() {
        // P2 has the other status and the number " " is blank, so only P1 comes back.
        DynamicObject[] bills = {bill("scp_order", "billno", "P1", "cfmstatus", "B"),
            bill("scp_order", "billno", "P2", "cfmstatus", "A"), bill("scp_order", "billno", " ", "cfmstatus", "B")};
        assertEquals(Collections.singleton("P1"), ScpOrderBillHelper.getBillNoSetOfConfirmStatus(bills, "B"));
    }

    @Test
    void verifyOrderRowCanStockAllowsLinesLeftToShip() {
        assertEquals(Collections.singletonMap("succed", Boolean.TRUE), verify(3001L, 3101L));
        assertEquals(Collections.singletonMap("succed", Boolean.TRUE),
                ScpOrderBillHelper.verifyOrderCanStock(Collections.singleton(3001L)));
    }

    @Test
    void verifyOrderRowCanStockFailsForMissingShippedOrDraftLines() {
        // 3999 was never saved, so the check reports the order as missing.
        Map<String, Object> missing = verify(3999L);
        assertEquals(Boolean.FALSE, missing.get("succed"));
        assertTrue(missing.get("message").toString().contains("不存在"));
        Map<String, Object> shipped = verify(3002L, 3201L);
        assertEquals(Boolean.FALSE, shipped.get("succed"));
        assertTrue(shipped.get("message").toString().contains("已全部生成发货单"));

        DynamicObject draft = bill("scp_saloutstock", "id", 6101L, "billstatus", "A");
        add(draft, "materialentry", "srcbillid", 3001L, "srcbillentryid", 3102L);
        SaveServiceHelper.save(new DynamicObject[] {draft});
        Map<String, Object> pending = verify(3001L, 3102L);
        assertEquals(Boolean.FALSE, pending.get("succed"));
        assertTrue(pending.get("message").toString().contains("草稿发货单"));

        // With verifydraftbill TRUE the test expects the same lines to pass.
        BillParameterServiceHelper.saveBillParameter("scp_saloutstock", "verifydraftbill", Boolean.TRUE);
        try {
            assertEquals(Boolean.TRUE, verify(3001L, 3102L).get("succed"));
        } finally {
            BillParameterServiceHelper.saveBillParameter("scp_saloutstock", "verifydraftbill", null);
        }
    }

    @Test
    void checkIsTrueOnlyWhenNoLineHasBaseQtyLeft() {
        // A line with base quantity left, such as 3101 (100 base, 20 shipped), makes check false.
        // 3102 has none left, and an unknown id such as 3999 counts as none, so the second call is
        // true.
        BeforeDoOperationEventArgs e = new BeforeDoOperationEventArgs();
        assertFalse(ScpOrderBillHelper.check(e, Arrays.asList(3101L, 3102L)));
        assertTrue(ScpOrderBillHelper.check(e, Arrays.asList(3102L, 3999L)));
    }

    @Test
    void verifyCanSalOutStockReturnsLinesWithDeliveryPlan() {
        ScpHelperExample.registerPurOrderService(Collections.singleton(3102L));
        ScpVerifyResult result = ScpOrderBillHelper.verifyCanSalOutStock(
                Arrays.asList(new ListSelectedRow(3101L), new ListSelectedRow(3102L)));
        assertEquals(Collections.singleton(3102L), result.getData());
        assertTrue(result.getMessage().contains("交货计划"));
    }

    @Test
    void getLinkOrderGroupsEqualLines() {
        // Three saved lines carry 9301 or 9302, two of them equal on 9301, and two rows come back;
        // an empty set gives an empty list.
        List<DynamicObject> rows = ScpOrderBillHelper.getLinkOrder(new HashSet<>(Arrays.asList("9301", "9302")));
        assertEquals(2, rows.size());
        assertTrue(ScpOrderBillHelper.getLinkOrder(Collections.emptySet()).isEmpty());
    }

    @Test
    void updateSrcOrderDataWritesSceneFieldsAndConfirmsOrder() {
        Map<String, BigDecimal> qtyMap = new HashMap<>(2);
        qtyMap.put("9301", new BigDecimal("3"));
        qtyMap.put("9301basicqty", new BigDecimal("30"));
        ScpOrderBillHelper.updateSrcOrderData(qtyMap, BillStatusEnum.SAVE);
        DynamicObject saved = load(3001L);
        assertEquals("B", saved.getString("cfmstatus"));
        DynamicObject line = saved.getDynamicObjectCollection("materialentry").get(0);
        assertEquals(new BigDecimal("3"), line.getBigDecimal("relateoutstockqty"));
        assertEquals(new BigDecimal("30"), line.getBigDecimal("relateoutstockbaseqty"));
        assertEquals(new BigDecimal("5"), saved.getDynamicObjectCollection("materialentry").get(1).get("relateoutstockqty"));

        ScpOrderBillHelper.updateSrcOrderData(qtyMap, BillStatusEnum.AUDIT);
        line = load(3003L).getDynamicObjectCollection("materialentry").get(0);
        assertEquals(new BigDecimal("3"), line.getBigDecimal("sumoutstockqty"));
        assertEquals(new BigDecimal("30"), line.getBigDecimal("sumoutstockbaseqty"));
        assertEquals(new BigDecimal("3"), line.getBigDecimal("relateoutstockqty"));
    }

    private static DynamicObject load(Long id) {
        // Loads the bill again so the asserts read the saved data, not the objects built in the
        // setup.
        return BusinessDataServiceHelper.load(new Object[] {id}, EntityMetadataCache.getDataEntityType("scp_order"))[0];
    }
}
