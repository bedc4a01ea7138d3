/*
 * Reads the consume posting moment from the module consume parameters. It also checks whether
 * draft sales out-stock bills already point at the given order lines or orders.
 */
package kd.scm.scp.business;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Checks and parameters of sales out-stock (scp_saloutstock) bills.
 */
public final class ScpSalOutStockBillHelper {

    /**
     * 返回耗用过账时点
     */
    public static String getConsumeMoment() {
        return ScpModuleConsumeHelper.getConsumeMomentBotp("consumemoment");
    }

    /**
     * 订单行（isEntry 为 FALSE 时为订单）下有草稿发货单时不能发货；没有时返回空 map
     */
    public static Map<String, Object> verifySalOutDraftData(Set<String> ids, Boolean isEntry) {
        Map<String, Object> resultMap = new HashMap<>(3);
        // A null isEntry counts as line ids, since only Boolean.FALSE switches the match to the
        // source order id field.
        String srcField = Boolean.FALSE.equals(isEntry) ? "materialentry.srcbillid" : "materialentry.srcbillentryid";
        QFilter qf = new QFilter("billstatus", "=", "A").and(srcField, "in", ids);
        DynamicObjectCollection drafts = QueryServiceHelper.query("scp_saloutstock", "id", new QFilter[] {qf});
        // Any draft (billstatus A) blocks; the map then holds succed FALSE and a message, and an
        // empty map means the check passed.
        if (!drafts.isEmpty()) {
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", ResManager.loadKDString("所选订单行存在草稿发货单，请先确认发货。",
                    "ScpSalOutStockBillHelper_0", "scm-scp-business"));
        }
        return resultMap;
    }
}
