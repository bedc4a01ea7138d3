/*
 * Runnable walk-through of the order and consume helpers on sample data. main saves two scp_order
 * bills, sets the consume moment and registers the purchase service's answer. It then prints the
 * stock checks, the delivery-plan check, how a delivery's consumption splits at its limit, the
 * linked order lines and order 1001 after a shipment. The bill and add builders are reused by this
 * package's tests to make bills and entry rows from name-value pairs.
 */
package kd.scm.scp.business;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.BillParameterServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * Example, not a test: does the platform's part on the stand-in, then calls a few of the helpers' jobs.
 */
public final class ScpHelperExample {

    public static void main(String[] args) {
        // Order 1001 has one line of qty 10 with nothing shipped, and one sub entry, 7001, that
        // has consumed 8.
        DynamicObject first = bill("scp_order", "id", 1001L, "billno", "PO-1001", "cfmstatus", "A", "logstatus", "A");
        DynamicObject line = add(first, "materialentry", "id", 1101L, "pobillid", "9100", "poentryid", "9101",
                "qty", new BigDecimal("10"), "sumrefundqty", BigDecimal.ZERO, "relateoutstockqty", BigDecimal.ZERO);
        add(line, "subentryentity", "id", 1111L, "subsrcbillentryid", "7001", "consumesubqty", new BigDecimal("8"));
        DynamicObject second = bill("scp_order", "id", 1002L, "billno", "PO-1002", "cfmstatus", "A", "logstatus", "A");
        // Order 1002's only line has qty 4 and relateoutstockqty 4, so all of it is shipped.
        add(second, "materialentry", "id", 1201L, "pobillid", "9200", "poentryid", "9201",
                "qty", new BigDecimal("4"), "sumrefundqty", BigDecimal.ZERO, "relateoutstockqty", new BigDecimal("4"));
        // The bills are saved before any helper call so that the helpers' queries and loads can
        // find them.
        SaveServiceHelper.save(new DynamicObject[] {first, second});
        // With the moment set to saloutstock, ScpModuleConsumeHelperTest expects buildParamByOrder
        // to leave out backflush sub entries.
        BillParameterServiceHelper.saveBillParameter("scp_moduleconsume", "consumemoment", "saloutstock");
        registerPurOrderService(Collections.singleton(1201L));

        Map<Long, Collection<Long>> checkMap = new HashMap<>(2);
        checkMap.put(1001L, new HashSet<>(Collections.singleton(1101L)));
        System.out.println("order 1001 can stock: " + ScpOrderBillHelper.verifyOrderRowCanStock(checkMap));
        // The same map, now holding both orders, is checked again; ScpOrderBillHelperTest expects
        // a fully shipped line to fail this check.
        checkMap.put(1002L, new HashSet<>(Collections.singleton(1201L)));
        System.out.println("order 1002 can stock: " + ScpOrderBillHelper.verifyOrderRowCanStock(checkMap));
        System.out.println("lines with a delivery plan: " + ScpOrderBillHelper.verifyCanSalOutStock(
                Arrays.asList(new ListSelectedRow(1101L), new ListSelectedRow(1201L))).getData());

        DynamicObject delivery = bill("scp_saloutstock", "id", 5001L);
        // Sub entry 7001 consumes 5 here, with extraratioqty 10, isbackflush A and overissuecontrl
        // B. In ScpModuleConsumeHelperTest the same numbers, on top of 8 already consumed, give 3
        // over the limit and 2 within it.
        add(add(delivery, "materialentry", "srcbillid", "1001"), "subentryentity", "subsrcbillentryid", "7001",
                "subcurrconqty", new BigDecimal("5"), "extraratioqty", new BigDecimal("10"),
                "isbackflush", "A", "overissuecontrl", "B");
        Map<String, BigDecimal> overQtyMap = new HashMap<>(2);
        Map<String, BigDecimal> currQtyMap = new HashMap<>(2);
        ScpModuleConsumeHelper.assambleSubSumConQty(overQtyMap, currQtyMap,
                delivery.getDynamicObjectCollection("materialentry"));
        System.out.println("consumed over the limit: " + overQtyMap + ", within it: " + currQtyMap);

        // 9101 and 9201 are the poentryid values of the two order lines, and each returned row
        // carries poentryid, qty and logstatus.
        for (DynamicObject row : ScpOrderBillHelper.getLinkOrder(new HashSet<>(Arrays.asList("9101", "9201")))) {
            System.out.println("linked order line: po entry " + row.getString("poentryid") + ", qty "
                    + row.getBigDecimal("qty") + ", logstatus " + row.getString("logstatus"));
        }
        // The quantity is keyed by the purchase line id and the base quantity by that id plus
        // "basicqty". With SAVE, the update test expects these in relateoutstockqty and
        // relateoutstockbaseqty, with cfmstatus B.
        Map<String, BigDecimal> poEntryBasicQtyMap = new HashMap<>(2);
        poEntryBasicQtyMap.put("9101", new BigDecimal("3"));
        poEntryBasicQtyMap.put("9101basicqty", new BigDecimal("30"));
        ScpOrderBillHelper.updateSrcOrderData(poEntryBasicQtyMap, BillStatusEnum.SAVE);
        // Reloads order 1001 so the printout shows what was saved rather than the object built
        // above.
        DynamicObject saved = BusinessDataServiceHelper.load(new Object[] {1001L},
                EntityMetadataCache.getDataEntityType("scp_order"))[0];
        System.out.println("order 1001 after delivery: cfmstatus " + saved.getString("cfmstatus") + ", relateoutstockqty "
                + saved.getDynamicObjectCollection("materialentry").get(0).getBigDecimal("relateoutstockqty"));
    }

    /** Registers the purchase application's answer: a line has a delivery plan when it is in the set. */
    @SuppressWarnings("unchecked")
    static void registerPurOrderService(Set<Long> linesWithPlan) {
        // The handler gets the selected rows as args[0] and answers with a map from each row's
        // primary key to whether that key is in the set.
        DispatchServiceHelper.register("scm", "pur", "IPurOrderService", "verifyCanSalOutStock", args -> {
            Map<Long, Boolean> flags = new HashMap<>(8);
            for (ListSelectedRow row : (List<ListSelectedRow>) args[0]) {
                // The key is cast to Long, so rows must be built with Long primary keys, as the
                // callers here do.
                flags.put((Long) row.getPrimaryKeyValue(), linesWithPlan.contains(row.getPrimaryKeyValue()));
            }
            return flags;
        });
    }

    static DynamicObject bill(String entity, Object... nameValues) {
        return set(new DynamicObject(EntityMetadataCache.getDataEntityType(entity)), nameValues);
    }

    /**
     * Returns the new row so that sub entries can be added to it in turn.
     */
    static DynamicObject add(DynamicObject parent, String entry, Object... nameValues) {
        return set(parent.getDynamicObjectCollection(entry).addNew(), nameValues);
    }

    private static DynamicObject set(DynamicObject row, Object... nameValues) {
        // Arguments alternate name and value; an odd count throws ArrayIndexOutOfBoundsException
        // on the last name, and a name that is not a String throws ClassCastException.
        for (int i = 0; i < nameValues.length; i += 2) {
            row.set((String) nameValues[i], nameValues[i + 1]);
        }
        return row;
    }
}
