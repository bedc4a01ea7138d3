/*
 * Computes an available base quantity for each requested scp_order material line in one query over
 * those lines. It returns one map per line id, holding that quantity under the key "qty".
 */
package kd.scm.scp.business;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Available base quantities of scp_order lines.
 */
public final class ScpAvailableStockBasicQtyHelper {

    /**
     * 订单行可用基本数量 = 基本数量 + 累计退货基本数量 - valueproperty 指定的已用基本数量；未找到的行为 0
     */
    public static Map<Long, Map<String, BigDecimal>> assembleOrderAvailableBasicQty(List<Long> orderEntryIds,
            Map<String, String> customParamMap) {
        // The used-quantity column is the materialentry field named by the "valueproperty" entry
        // of customParamMap, read under the alias usedqty; one row comes back per matching line.
        DynamicObjectCollection rows = QueryServiceHelper.query("scp_order",
                "materialentry.id entryid,materialentry.baseqty baseqty,materialentry.sumrefundbaseqty sumrefundbaseqty,"
                + "materialentry." + customParamMap.get("valueproperty") + " usedqty",
                new QFilter[] {new QFilter("materialentry.id", "in", orderEntryIds)});
        Map<Long, BigDecimal> availableQtyMap = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            // A null quantity counts as zero. For example, baseqty 100, sumrefundbaseqty 5 and a
            // null usedqty give 100 + 5 - 0 = 105.
            availableQtyMap.put(row.getLong("entryid"), zeroIfNull(row.getBigDecimal("baseqty"))
                    .add(zeroIfNull(row.getBigDecimal("sumrefundbaseqty")))
                    .subtract(zeroIfNull(row.getBigDecimal("usedqty"))));
        }
        Map<Long, Map<String, BigDecimal>> resultMap = new HashMap<>(orderEntryIds.size());
        // Every requested id gets an entry, so an id the query did not find maps to {qty=0}; a
        // repeated id is stored once.
        for (Long id : orderEntryIds) {
            Map<String, BigDecimal> qtyMap = new HashMap<>(1);
            qtyMap.put("qty", availableQtyMap.getOrDefault(id, BigDecimal.ZERO));
            resultMap.put(id, qtyMap);
        }
        return resultMap;
    }

    private static BigDecimal zeroIfNull(BigDecimal qty) {
        return qty == null ? BigDecimal.ZERO : qty;
    }
}
