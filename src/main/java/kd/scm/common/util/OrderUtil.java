/*
 * Marks each given order as confirmed (cfmstatus B) when it has a material line whose poentryid is
 * in the list, then saves every order passed in.
 */
package kd.scm.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Updates on scp_order bills.
 */
public final class OrderUtil {

    /**
     * 供应商已发货即视为已确认：含有这些采购订单分录的订单确认状态改为已确认（B），并保存订单
     */
    public static void updateOrderCfmStatus(DynamicObject[] orders, List<String> poEntryIds) {
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                // One matching line settles the order, so the break skips its remaining lines.
                if (poEntryIds.contains(row.getString("poentryid"))) {
                    order.set("cfmstatus", "B");
                    break;
                }
            }
        }
        SaveServiceHelper.save(orders);
    }
}
