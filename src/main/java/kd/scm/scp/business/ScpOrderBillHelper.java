/*
 * Gathers checks and updates on scp_order bills and their material rows: confirm-status filtering,
 * whether order rows may still be shipped, whether a delivery plan blocks direct shipping, and
 * writing shipped quantities back to orders. The checks return a result map with "succed" and
 * "message" keys, or a ScpVerifyResult. Each starts by querying scp_order rows by order id. Remote
 * calls go to the pur service and ScpAvailableStockBasicQtyHelper. updateSrcOrderData loads whole
 * order bills, sets quantity fields on the rows that match, and then hands the bills to OrderUtil
 * to refresh the confirm status.
 */
package kd.scm.scp.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.OrderUtil;
import kd.scm.scp.common.ScpVerifyResult;

public final class ScpOrderBillHelper {
    /**
     * 获取确认状态为指定值的单据编号
     */
    public static Set<String> getBillNoSetOfConfirmStatus(final DynamicObject[] objs,
            final String confirmStatusValue) {
        // Expects billno and cfmstatus to be non-null on every bill. A blank bill number is
        // skipped even when the status matches.
        Set<String> numbers = new HashSet<>(3);
        for (DynamicObject bill : objs) {
            String billno = bill.getString("billno");
            if (billno.trim().length() > 0 && bill.getString("cfmstatus").equals(confirmStatusValue)) {
                numbers.add(billno);
            }
        }
        return numbers;
    }
    
    @Deprecated
    public static Map<String, Object> verifyOrderCanStock(Set<Long> orderBillIds) {
        // Gives every order an empty row set. The draft-bill check in verifyOrderRowCanStock
        // therefore gets no row ids.
        Map<Long, Collection<Long>> checkMap = new HashMap<>(orderBillIds.size());
        orderBillIds.forEach((row) -> {
            checkMap.put(row, new HashSet<>(1));
        });
        return verifyOrderRowCanStock(checkMap);
    }
    
    /**
     * @param checkMap
     * @return 是否可以生成发货单 消息
     */
    public static Map<String, Object> verifyOrderRowCanStock(Map<Long, Collection<Long>> checkMap) {
        // Starts from the order-level checks. Keys from the draft-bill check, merged later,
        // replace them.
        Map<String, Object> resultMap = new HashMap<>(3);
        resultMap.putAll(assembleEntryCheckMessage(checkMap.keySet()));
        // 订单行下草稿单据要提示待确认发货，列表不展示此条条消息
 
        Set<String> checkSalOutEntry = new HashSet<>(1024);
        List<Long> listEntryIds = new ArrayList<>(1024);
        for (Map.Entry<Long, Collection<Long>> entry : checkMap.entrySet()) {
            listEntryIds.addAll(entry.getValue());
        }
        listEntryIds.forEach((row) -> {
            checkSalOutEntry.add(row.toString());
        });

        // The draft-bill check runs only when the verifydraftbill parameter of scp_saloutstock is
        // false.
        if (!ScpBillParamHelper.getBooleanBillParam("scp_saloutstock", "verifydraftbill")) {
            resultMap.putAll(ScpSalOutStockBillHelper.verifySalOutDraftData(checkSalOutEntry, Boolean.TRUE));
        }
        listEntryIds.clear();
        // Empties the caller's checkMap, so the map cannot be used again after this call.
        checkMap.clear();
        return resultMap;
    }
    
    /**
     * Returns true only when no given order row has an available quantity above zero. For example,
     * rows with 0 and 2 available return false. Each id must have an entry with a "qty" value in
     * the returned map.
     */
    public static boolean check(BeforeDoOperationEventArgs e, List<Long> orderEntryIds){
        // 动态传参数,可配置化
        Map<String, String> customParamMap = new HashMap<>(6);
        customParamMap.put("tgtbilltype", "scp_saloutstock");
        customParamMap.put("getvaluescene", "function");
        customParamMap.put("valueproperty", "relateoutstockbaseqty");
        // 使用一个函数查询订单行可用数量
        Map<Long, Map<String, BigDecimal>> orderAvailableDataMap = ScpAvailableStockBasicQtyHelper.assembleOrderAvailableBasicQty(orderEntryIds, customParamMap);
        boolean flag = true ;
        for (Long id : orderEntryIds){
            Map<String, BigDecimal> availableQtyMap = orderAvailableDataMap.get(id);
            BigDecimal qty = availableQtyMap.get("qty");
            if(qty.compareTo(BigDecimal.ZERO)>0){
                flag = false;
            }
        }
        return flag;
    }


    /**
     * "succed" starts as TRUE and is turned to FALSE by the first check that fails.
     */
    public static Map<String, Object> assembleEntryCheckMessage(Set<Long> orderBillIds) {
        Map<String, Object> resultMap = new HashMap<>(3);
        resultMap.put("succed", Boolean.TRUE);

        Set<Long> availableBill = assembleAvailableBill(orderBillIds);
        // No rows at all means the orders no longer exist. This returns early, so the later
        // check's message cannot replace this one.
        if (availableBill.isEmpty()) {
            resultMap.put("succed", Boolean.FALSE);
            String tips = ResManager.loadKDString("数据已不存在，请刷新页面。",
		        "ScpOrderBillHelper_5", "scm-scp-business");
            resultMap.put("message", tips);
            return resultMap;
        }
        Set<Long> allSalOutEntry = assembleAvailableEntry(orderBillIds);
        // The orders exist, but none of their rows can still be shipped.
        if (allSalOutEntry.isEmpty()) {

            resultMap.put("succed", Boolean.FALSE);
            String tips = ResManager.loadKDString(
		        "您选择的订单行已全部生成发货单，可点击“发货查询”按钮查看，如有草稿发货单请及时确认发货。",
		        "ScpOrderBillHelper_3",
                               "scm-scp-business");
            resultMap.put("message", tips);
        }
        return resultMap;
    }

    /**
     * 判断条件：1.数据存在
     * 
     * @param orderBillIds
     * @return 订单行id
     */
    public static Set<Long> assembleAvailableBill(Set<Long> orderBillIds) {
        // Returns the ids of every material row of the given orders, with no quantity condition.
        // The orders count as existing when this set is non-empty.
        Set<Long> allSalOutEntry = new HashSet<>(16);
        // 查出指定订单下的所有订单行
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("", "scp_order", "id,materialentry.id entryid",
                                                               new QFilter[] { new QFilter("id", "in", orderBillIds) },
                                                               "id")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long entryid = row.getLong("entryid");
                allSalOutEntry.add(entryid);
            }
        }
        return allSalOutEntry;
    }

    /**
     * 关联发货数量小于订单数量加累计退货数量的订单行可以引用
     *
     * @param orderBillIds
     *            订单id
     * @return 订单行id
     */
    public static Set<Long> assembleAvailableEntry(Set<Long> orderBillIds) {
        // Example: a row with qty 10, sumrefundqty 2 and relateoutstockqty 11 passes, because 11 <
        // 12. At relateoutstockqty 12 it is left out.
        Set<Long> allSalOutEntry = new HashSet<>(16);
        // 查出指定订单下仍可发货的订单行
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("", "scp_order", "id,materialentry.id entryid",
                                                               new QFilter[] {new QFilter("id", "in", orderBillIds).and(QFilter.of(
                                                                       "materialentry.relateoutstockqty < ( materialentry.qty "
                                                                       + "+ materialentry.sumrefundqty )"))},
                                                               "id")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long entryid = row.getLong("entryid");
                allSalOutEntry.add(entryid);
            }
        }
        return allSalOutEntry;
    }

    /**
     * 发布前的校验，已经生成交货计划的订单行不能直接生成发货单
     * 
     * @return 校验结果对象
     */
    public static ScpVerifyResult verifyCanSalOutStock(final List<ListSelectedRow> selectedRows) {
        // The remote flag is true for rows that already have a delivery plan; only those ids go
        // into the result data. The message is set even when no row is flagged, so callers must
        // check the data to decide.
        Map<Long,Boolean> deliveryPlanFlags=executeRemote(selectedRows);
        ScpVerifyResult scpVerifyResult=new ScpVerifyResult();
        Set<Long> errorIds=new HashSet<>(1024);
        for (Map.Entry<Long, Boolean> entry : deliveryPlanFlags.entrySet()) {
            if (entry.getValue()) {
                errorIds.add(entry.getKey());
            }
        }
        scpVerifyResult.setMessage(ResManager.loadKDString(
                "已创建交货计划，不允许通过订单直接发货。请进入交货计划发货。",
		                                                           "ScpOrderBillHelper_4",
                                                           "scm-scp-business"));
        scpVerifyResult.setData(errorIds);
        return scpVerifyResult;
    }
    
    private static Map<Long,Boolean> executeRemote(final List<ListSelectedRow> selectedRows){
        // The remote service returns an untyped object, which is cast to a map from row id to
        // delivery-plan flag.
        return (Map<Long,Boolean>) DispatchServiceHelper.invokeBizService("scm", "pur",
                                                                          "IPurOrderService",
                                                                          "verifyCanSalOutStock",
                                                                          new Object[] {
                                                                              selectedRows });
    }
    
    public static List<DynamicObject> getLinkOrder(Set<String> poEntryIdValues){
        ORM orm = ORM.create();
        List<DynamicObject> dynamicObjects = new ArrayList<>(1024);
        // An empty set returns an empty list without running a query.
        if (!poEntryIdValues.isEmpty()) {
            try(DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                                                                          "scp_order",
                                                                          "logstatus,materialentry.pobillid pobillid,"
                                                                          + "materialentry.poentryid poentryid,materialentry.qty qty",
                                                                          new QFilter[]{new QFilter(
                                                                                  "materialentry.poentryid",
                                                                                  "in",
                                                                                  poEntryIdValues)},
                                                                          "id")) {
                // Grouping on all four selected fields with no aggregate leaves one row per
                // distinct combination. This removes duplicate order rows that carry the same
                // values.
                try (DataSet groupDataSet = dataSet.groupBy(new String[]{"logstatus","pobillid","poentryid","qty"})
                        .finish()) {
                    dynamicObjects.addAll(orm.toPlainDynamicObjectCollection(groupDataSet));
                }
            }
        }
          return dynamicObjects;
    }
    
    public static void updateSrcOrderData(Map<String, BigDecimal> poEntryBasicQtyMap, BillStatusEnum updateScene){
        // The map holds two keys per purchase-order row: the poentryid for the quantity and the
        // poentryid plus "basicqty" for the base quantity. For example, "1001" and "1001basicqty".
        // The suffixed keys match no poentryid in the query.
        Collection<Long> srcOrderIds = new HashSet<>(1024);
        try(DataSet dataSet = QueryServiceHelper.queryDataSet("updateSrcOrderData",
                                                              "scp_order",
                                                              "id",
                                                              new QFilter[] { new QFilter(
                                                                      "materialentry.poentryid",
                                                                      "in",
                                                                      poEntryBasicQtyMap.keySet()) },
                                                              "id")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                srcOrderIds.add(row.getLong("id"));
            }
        }
        // Loads full order bills so their material rows can be changed through the row type's
        // properties.
        DynamicObject[] dynamicObjects =
                BusinessDataServiceHelper.load(srcOrderIds.toArray(), EntityMetadataCache.getDataEntityType("scp_order"));
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection rows = dynamicObject.getDynamicObjectCollection("materialentry");
            DynamicObjectType rowsDynamicObjectType = rows.getDynamicObjectType();
            DynamicProperty relateOutStockQtyProperty = rowsDynamicObjectType.getProperty("relateoutstockqty");
            DynamicProperty relateOutStockBaseQtyProperty =  rowsDynamicObjectType.getProperty("relateoutstockbaseqty");
            DynamicProperty sumOutStockQtyProperty = rowsDynamicObjectType.getProperty("sumoutstockqty");
            DynamicProperty sumOutStockBaseQtyProperty = rowsDynamicObjectType.getProperty("sumoutstockbaseqty");
             for (DynamicObject row : rows) {
                 String poEntryId = row.getString("poentryid");
                 BigDecimal orderQty = poEntryBasicQtyMap.get(poEntryId);
                 String poEntryIdBasicQtyKey = poEntryId + "basicqty";
                 BigDecimal orderBasicQty = poEntryBasicQtyMap.get(poEntryIdBasicQtyKey);
                 // A row is changed only when both the quantity and the base quantity are present.
                 if (orderBasicQty != null && orderQty != null) {
                     // AUDIT sets the cumulative outbound quantities and SAVE sets the related
                     // outbound quantities. Any other scene leaves the row unchanged.
                     if (BillStatusEnum.AUDIT.equals(updateScene)) {
                         sumOutStockBaseQtyProperty.setValue(row, orderBasicQty);
                         sumOutStockQtyProperty.setValue(row, orderQty);
                     }
                     else if (BillStatusEnum.SAVE.equals(updateScene)) {
                         relateOutStockBaseQtyProperty.setValue(row, orderBasicQty);
                         relateOutStockQtyProperty.setValue(row, orderQty);
                     }
                 }
             }
        }
        //更新订单确认状态
        OrderUtil.updateOrderCfmStatus(dynamicObjects, new ArrayList<>(poEntryBasicQtyMap.keySet()));
    }
}
