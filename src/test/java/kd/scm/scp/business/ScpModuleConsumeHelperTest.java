/*
 * Tests the consume helpers against one saved order, 2001, whose sub entries are matched to
 * delivery sub entries by subsrcbillentryid. Each test builds its delivery with the delivery
 * builder, which ties its one line to order 2001 through srcbillid. The consume moment parameter
 * is cleared after each test, so a test sees the default moment unless it sets one. The expected
 * maps show which order sub entries each helper pushes and how consumption is split at the
 * over-issue limit.
 */
package kd.scm.scp.business;

import static kd.scm.scp.business.ScpHelperExample.add;
import static kd.scm.scp.business.ScpHelperExample.bill;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.BillParameterServiceHelper;

class ScpModuleConsumeHelperTest {
    private DynamicObject order;

    /** Order 2001: line 2101 with sub entries 2111 (consumed 8) and 2112 (backflush), line 2102 with 2121. */
    @BeforeEach
    void saveOrder() {
        // The order is rebuilt and saved before each test, so a change made by one test does not
        // carry over to the next.
        order = bill("scp_order", "id", 2001L);
        DynamicObject line = add(order, "materialentry", "id", 2101L);
        add(line, "subentryentity", "id", 2111L, "subsrcbillentryid", "7101", "consumesubqty", new BigDecimal("8"),
                "isbackflush", "A");
        add(line, "subentryentity", "id", 2112L, "subsrcbillentryid", "7102", "isbackflush", "B");
        add(add(order, "materialentry", "id", 2102L), "subentryentity", "id", 2121L, "subsrcbillentryid", "7121");
        SaveServiceHelper.save(new DynamicObject[] {order});
    }

    @AfterEach
    void clearConsumeMoment() {
        // Clearing to null after each test keeps a test that sets the moment from changing the
        // outcome of the others.
        BillParameterServiceHelper.saveBillParameter("scp_moduleconsume", "consumemoment", null);
    }

    /** A delivery with a line from order 2001, sub entries {subsrcbillentryid, subcurrconqty, extraratioqty, isbackflush, overissuecontrl}. */
    private static DynamicObject delivery(String[]... subEntries) {
        DynamicObject delivery = bill("scp_saloutstock", "id", 6001L);
        DynamicObject line = add(delivery, "materialentry", "srcbillid", "2001");
        for (String[] sub : subEntries) {
            // subsrcbillno is built as "PO-" plus the sub entry id, so buildParam's info map can
            // be checked for "PO-7101"; each array needs all five values or indexing throws.
            add(line, "subentryentity", "subsrcbillentryid", sub[0], "subcurrconqty", new BigDecimal(sub[1]),
                    "extraratioqty", new BigDecimal(sub[2]), "isbackflush", sub[3], "overissuecontrl", sub[4],
                    "subsrcbillno", "PO-" + sub[0]);
        }
        return delivery;
    }

    @Test
    void assambleConsumeSubQtyReadsRecordedConsumptionNullAsZero() {
        Map<String, BigDecimal> expected = new HashMap<>(3);
        expected.put("7101", new BigDecimal("8"));
        expected.put("7102", BigDecimal.ZERO);
        expected.put("7121", BigDecimal.ZERO);
        assertEquals(expected, ScpModuleConsumeHelper.assambleConsumeSubQty(
                delivery().getDynamicObjectCollection("materialentry")));
    }

    @Test
    void assambleSubSumConQtyCapsOnlyControlledNonBackflushSubEntries() {
        Map<String, BigDecimal> overQtyMap = new HashMap<>(3);
        Map<String, BigDecimal> currQtyMap = new HashMap<>(3);
        // For 7101, the 8 already consumed plus the current 5 make 13 against 10, so 3 is over and
        // 2 within. 7102 (overissuecontrl A) and 7103 (isbackflush B) are expected wholly within,
        // with 0 over.
        ScpModuleConsumeHelper.assambleSubSumConQty(overQtyMap, currQtyMap, delivery(
                new String[] {"7101", "5", "10", "A", "B"},
                new String[] {"7102", "4", "1", "A", "A"},
                new String[] {"7103", "5", "1", "B", "B"}).getDynamicObjectCollection("materialentry"));
        assertEquals(new BigDecimal("3"), overQtyMap.get("7101"));
        assertEquals(new BigDecimal("2"), currQtyMap.get("7101"));
        assertEquals(BigDecimal.ZERO, overQtyMap.get("7102"));
        assertEquals(new BigDecimal("4"), currQtyMap.get("7102"));
        assertEquals(BigDecimal.ZERO, overQtyMap.get("7103"));
        assertEquals(new BigDecimal("5"), currQtyMap.get("7103"));
    }

    @Test
    void buildParamByOrderLeavesOutBackflushOnlyAtSalOutStockMoment() {
        Map<Long, Collection<Long>> pushOrderData = new HashMap<>(1);
        ScpModuleConsumeHelper.buildParamByOrder(new DynamicObject[] {order}, Collections.singleton(2101L), pushOrderData);
        assertEquals(new HashSet<>(Arrays.asList(2111L, 2112L)), pushOrderData.get(2001L));

        // With the moment set to saloutstock, the backflush sub entry 2112 is expected to drop
        // out.
        BillParameterServiceHelper.saveBillParameter("scp_moduleconsume", "consumemoment", "saloutstock");
        pushOrderData.clear();
        ScpModuleConsumeHelper.buildParamByOrder(new DynamicObject[] {order}, Collections.singleton(2101L), pushOrderData);
        assertEquals(Collections.singleton(2111L), pushOrderData.get(2001L));
    }

    @Test
    void getConsumeMomentBotpReadsParameterOrEmpty() {
        BillParameterServiceHelper.saveBillParameter("scp_moduleconsume", "consumemoment", "saloutstock");
        // A key with no value yields an empty string, not null.
        assertEquals("saloutstock", ScpModuleConsumeHelper.getConsumeMomentBotp("consumemoment"));
        assertEquals("", ScpModuleConsumeHelper.getConsumeMomentBotp("nosuchkey"));
    }

    @Test
    void buildParamPushesOverConsumedSubEntriesOrAllWhenNoneIsOver() {
        DynamicObject delivery = delivery(new String[] {"7101", "5", "10", "A", "B"},
                new String[] {"7102", "1", "10", "B", "A"});
        Map<String, String> salOutInfoMap = new HashMap<>(8);
        Map<Long, Collection<Long>> pushOrderData = new HashMap<>(1);
        // Only 7101 is over, by 3. The info map gets its quantity as the string "3" and its bill
        // number under keys ending in _7101, and only order sub entry 2111 is pushed.
        ScpModuleConsumeHelper.buildParam(new DynamicObject[] {delivery}, salOutInfoMap, pushOrderData,
                Collections.singletonMap("7101", new BigDecimal("3")));
        assertEquals("3", salOutInfoMap.get("curconsumesubbaseqty_7101"));
        assertEquals("PO-7101", salOutInfoMap.get("subsrcbillno_7101"));
        assertEquals(null, salOutInfoMap.get("subsrcbillno_7102"));
        assertEquals(Collections.singleton(2111L), pushOrderData.get(2001L));

        salOutInfoMap.clear();
        pushOrderData.clear();
        // With an empty over-consumed map, nothing goes into the info map and every sub entry of
        // order 2001 is pushed, including 2121 on the other line.
        ScpModuleConsumeHelper.buildParam(new DynamicObject[] {delivery}, salOutInfoMap, pushOrderData,
                new HashMap<>(0));
        assertEquals(0, salOutInfoMap.size());
        assertEquals(new HashSet<>(Arrays.asList(2111L, 2112L, 2121L)), pushOrderData.get(2001L));
    }
}
