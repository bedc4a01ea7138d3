/*
 * Works out how much consumption quantity a shipment may still book against purchase-order
 * sub-rows, and builds the push parameters and order-to-sub-row maps used to push follow-up bills.
 * assambleSubSumConQty reads the totals already booked from scp_order through
 * assambleConsumeSubQty. It then splits each sub-row's current quantity into an allowed part and
 * an excess part. buildParam writes per-sub-row string parameters keyed as
 * "<name>_<subsrcbillentryid>" and fills pushOrderData through buildPurOrderData. The
 * buildPurOrderData overloads and buildParamByOrder only add to the caller's maps, so repeated
 * calls merge into the same sets.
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.store.SRMStoreExceptionTraceHelper;
import kd.scm.common.util.ParamUtil;

public final class ScpModuleConsumeHelper {

    /**
     * Collects the source order ids of the given material rows, then reads every sub-row of those
     * scp_order bills as a flat row. It returns subsrcbillentryid mapped to the quantity already
     * consumed, with null read as zero.
     */
    public static Map<String, BigDecimal> assambleConsumeSubQty(DynamicObjectCollection materialentrys) {
        Map<String, BigDecimal> map = new HashMap<>(8);
        Set<Long> srcbillidSet = new HashSet<>(8);
        for (DynamicObject materialentry : materialentrys) {
            String srcbillid = materialentry.getString("srcbillid");
            if (StringUtils.isNotEmpty(srcbillid)) {
                // srcbillid must be a numeric string; anything else makes Long.parseLong throw
                // NumberFormatException.
                srcbillidSet.add(Long.parseLong(srcbillid));
            }
        }
        // 查询原采购订单子行中表格已经生成耗用的累计生成基本数量
        QFilter qf = new QFilter("id", "in", srcbillidSet);
        DynamicObjectCollection dys = QueryServiceHelper.query("scp_order",
                "id,materialentry.subentryentity.consumesubqty consumesubqty,materialentry.subentryentity.subsrcbillentryid subsrcbillentryid",
                new QFilter[] {qf});
        for (DynamicObject dy : dys) {
            String subsrcbillentryid = dy.getString("subsrcbillentryid");
            BigDecimal consumesubqty = dy.getBigDecimal("consumesubqty");
            // When two result rows share a subsrcbillentryid, the later one wins.
            map.put(subsrcbillentryid, consumesubqty==null?BigDecimal.ZERO:consumesubqty);
        }
        return map;
    }

    /**
     * Fills overQtyMap and currQtyMap with one entry per sub-row, keyed by subsrcbillentryid. The
     * two values always add back up to subcurrconqty.
     */
    public static void assambleSubSumConQty(Map<String, BigDecimal> overQtyMap,
                                            Map<String, BigDecimal> currQtyMap, DynamicObjectCollection materialentrys) {
        // 查询订单机型主件物料对应业务对象单据分录已经累计生成的耗用基本数量
        Map<String, BigDecimal> map = assambleConsumeSubQty(materialentrys);

        // 根据订单耗用控制方案实现耗用单据本次生成基本数量的扣减处理。
        for (DynamicObject materialentry : materialentrys) {
            DynamicObjectCollection subentryentitys = materialentry.getDynamicObjectCollection("subentryentity");
            for (DynamicObject subentryentity : subentryentitys) {
                String subsrcbillentryid = subentryentity.getString("subsrcbillentryid"); // 机型主件物料对应订单行分录表主键
                String isbackflush = subentryentity.getString("isbackflush"); /* 机型主件物料对应订单行分录子单据体是否倒冲发料 */
                String overissuecontrl = subentryentity.getString("overissuecontrl"); // 机型主件物料对应订单行分录子单据体是否允许超耗用控制 ，分录维度
                // A sub-row with no stored total counts as zero already consumed.
                BigDecimal subsumconqty = map.get(subsrcbillentryid) == null ? BigDecimal.ZERO
                        : map.get(subsrcbillentryid);// 当前累计生成的耗用基本数量
                BigDecimal subcurrconqty = subentryentity.getBigDecimal("subcurrconqty"); // 本次生成的耗用基本数量
                BigDecimal curSumConQty = subsumconqty.add(subcurrconqty);

                BigDecimal extraratioqty = subentryentity.getBigDecimal("extraratioqty");// 最大耗用基本数量

                // Only this case caps the quantity. In every other case the whole current quantity
                // passes and the excess is zero. This branch expects subcurrconqty and
                // extraratioqty to be set.
                if (!"B".equals(isbackflush) && "B".equals(overissuecontrl)) {
                    // 不倒冲发料并且超耗用控制为 B 时
                    // 当本次生成加上累计生成基本数量大于最大耗用基本数量时：当前超过耗用数量 = 当前累计数量-最大耗用数量
                    if (curSumConQty.compareTo(extraratioqty) > 0) {
                        // Example: 8 already consumed, 5 now and a maximum of 10 give a running
                        // total of 13. The excess is 13 - 10 = 3, so currQty is 5 - 3 = 2.
                        BigDecimal overQty = curSumConQty.subtract(extraratioqty);
                        BigDecimal currQty = subcurrconqty.subtract(overQty);
                        overQtyMap.put(subsrcbillentryid, overQty);
                        currQtyMap.put(subsrcbillentryid, currQty);
                    }
                    else {
                        // 累计数量不大于最大耗用数量时：当前超过耗用数量为 0
                        overQtyMap.put(subsrcbillentryid, BigDecimal.ZERO);
                        currQtyMap.put(subsrcbillentryid, subcurrconqty);
                    }
                } else {
                    // 其它：当前超过耗用数量为 0
                    overQtyMap.put(subsrcbillentryid, BigDecimal.ZERO);
                    currQtyMap.put(subsrcbillentryid, subcurrconqty);
                }
            }
        }
    }

    /*
     * 根据采购订单生成采购订单分录集合的map
     */
    public static void buildParamByOrder(DynamicObject[] bills, Set<Long> selectEntryIds, Map<Long, Collection<Long>> pushOrderData) {
        // For each order, keeps only the material rows whose id is in selectEntryIds; an empty
        // selection keeps none. The kept rows are merged into pushOrderData under the order id.
        for (DynamicObject bill : bills) {
            Long purOrderId = bill.getLong("id");

            List<DynamicObject> materialentryRow = new ArrayList<>(8);
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : rows) {
                Long entryId = row.getLong("id");
                if (!CollectionUtils.isEmpty(selectEntryIds) && selectEntryIds.contains(entryId)) {
                    materialentryRow.add(row);
                }
            }
            buildPurOrderData(purOrderId, pushOrderData, materialentryRow);
        }

    }

    /**
     * 根据订单的数据构建MAP<>
     */
    public static void buildPurOrderData(Long purOrderId, Map<Long, Collection<Long>> pushOrderData,List<DynamicObject> rows) {
        // Computed once per call: when the consume moment is "saloutstock", sub-rows with
        // isbackflush "B" are left out. Otherwise every sub-row id is taken.
        boolean isFilterBackFlush = false;
        String consumeMoment = ScpSalOutStockBillHelper.getConsumeMoment();
        if ("saloutstock".equals(consumeMoment)) {
            // 发货过账时点为发货单时 下推发货单时耗用类型不为倒冲发料的物料耗用数据关联子单据体自动下推作为过滤条件
            isFilterBackFlush = true;
        }
        // Reuses the set already stored for this order, so ids from earlier calls stay in it.
        Collection<Long> collection = pushOrderData.get(purOrderId);
        if (collection == null) {
            collection = new HashSet<>(8);
        }
        for (DynamicObject row : rows) {
            DynamicObjectCollection subRows = row.getDynamicObjectCollection("subentryentity");
            for (DynamicObject subrow : subRows) {
                Long subentryentityid = subrow.getLong("id");
                String isbackflush = subrow.getString("isbackflush"); /* 倒冲发料过账 */
                if (isFilterBackFlush) {
                    if (subentryentityid != null && !"B".equals(isbackflush)) {
                        collection.add(subentryentityid);
                    }

                } else {
                    if (subentryentityid != null) {
                        collection.add(subentryentityid);
                    }
                }

            }
            // The map is written only inside the row loop and only when the set is non-empty. With
            // no rows, or only filtered sub-rows, the order gets no entry.
            if (!CollectionUtils.isEmpty(collection)) {
                pushOrderData.put(purOrderId, collection);
            }
        }
    }

    /**
     *
     * 返回 生成出库单的过账时点
     */
    public static String getConsumeMomentBotp(String propkey) {
        // Reads a parameter of scp_moduleconsume by propkey. A missing or empty value gives "".
        String consumeMoment = null;
        try {
            Object param = ParamUtil.getBillParam("scp_moduleconsume", propkey);
            if (param != null) {
                consumeMoment = String.valueOf(param);
            }
        }
        catch (Exception exception) {
            // Failures are recorded and swallowed, and the caller receives "".
            SRMStoreExceptionTraceHelper.saveExceptionData(exception);
        }

        return StringUtils.isEmpty(consumeMoment) ? "" : consumeMoment;
    }


    /*
     * 构建组装组装下推参数的map
     */
    public static Map<String, String> buildParam(DynamicObject[] bills, Map<String, String> salOutInfoMap, Map<Long, Collection<Long>> pushOrderData, Map<String, BigDecimal> overQtyToCreateToMap) {
        // Every material row is collected, matched or not. The buildPurOrderData overload decides
        // which ones count.
        List<DynamicObject> materialentryRow = new ArrayList<>(8);
        for (DynamicObject bill : bills) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : rows) {
                materialentryRow.add(row);
                DynamicObjectCollection subEntryEntitys = row.getDynamicObjectCollection("subentryentity");
                for (DynamicObject subEntry : subEntryEntitys) {
                    String subsrcbillentryid =  subEntry.getString("subsrcbillentryid");
                    // Only sub-rows that have an excess entry get parameters. Each key is suffixed
                    // with the sub-row's subsrcbillentryid, e.g. "subsrcbillno_1001".
                    if (overQtyToCreateToMap.containsKey(subsrcbillentryid)) {
                        assembleCosmicParam(subsrcbillentryid, subEntry, salOutInfoMap, overQtyToCreateToMap);

                        salOutInfoMap.put("subsrcbillno_" + subsrcbillentryid, subEntry.getString("subsrcbillno"));
                        salOutInfoMap.put("subsrcbilltype_" + subsrcbillentryid, subEntry.getString("subsrcbilltype"));

                        salOutInfoMap.put("subsrcbillid_" + subsrcbillentryid, subEntry.getString("subsrcbillid"));
                        salOutInfoMap.put("subsrcbillentryid_" + subsrcbillentryid, subEntry.getString("subsrcbillentryid"));
                    }
                }
            }
        }
        // Runs after the loop so that it sees the rows of all bills at once.
        buildPurOrderData(pushOrderData, overQtyToCreateToMap, materialentryRow);

        // The caller's salOutInfoMap is filled in place and returned.
        return salOutInfoMap;
    }

    /*
     * 根据订单的数据构建MAP<>
     */
    public static void buildPurOrderData(Map<Long, Collection<Long>> pushOrderData,
                                         Map<String, BigDecimal> overQtyToCreateToMap, List<DynamicObject> rows) {
        // Order ids may repeat, once per matching sub-row; that is harmless in the "in" filter
        // below.
        List<Long> purOrderBillids = new ArrayList<>(8);
        for (DynamicObject row : rows) {
            // With a non-empty excess map, a row's srcbillid counts only if at least one of its
            // sub-rows is in the map. With an empty map, every row's srcbillid counts.
            if (!CollectionUtils.isEmpty(overQtyToCreateToMap)) {
                DynamicObjectCollection subEntryEntitys = row.getDynamicObjectCollection("subentryentity");
                // 如果已经超过可耗用数量，则把订单Id加入
                for (DynamicObject subEntry : subEntryEntitys) {
                    String subsrcbillentryid = subEntry.getString("subsrcbillentryid");
                    if (overQtyToCreateToMap.containsKey(subsrcbillentryid)) {
                        String srcbillid = row.getString("srcbillid");
                        if (StringUtils.isNotEmpty(srcbillid)) {
                            purOrderBillids.add(Long.parseLong(srcbillid));
                        }
                    }
                }
            }
            else {
                String srcbillid = row.getString("srcbillid");
                if (StringUtils.isNotEmpty(srcbillid)) {
                    purOrderBillids.add(Long.parseLong(srcbillid));
                }
            }
        }
        QFilter qf = new QFilter("id", "in", purOrderBillids);
        // Narrows the query to the sub-rows that have an excess entry. Without this, all sub-rows
        // of the listed orders would be added.
        if (!CollectionUtils.isEmpty(overQtyToCreateToMap)) {
            qf.and("materialentry.subentryentity.subsrcbillentryid", "in", overQtyToCreateToMap.keySet());
        }

        // 根据订单的数据构建MAP<所有订单的id，超过订单Id的订单分录>
        DynamicObjectCollection dys = QueryServiceHelper.query("scp_order",
                "id,materialentry.subentryentity.id subentryentityid", new QFilter[] {qf});

        // Each result row is one order sub-row. Example: order 7 with sub-rows 70 and 71 both in
        // the excess map adds {70, 71} to the set stored under 7.
        for (DynamicObject dy : dys) {
            Long purOrderId = dy.getLong("id");
            Collection<Long> collection = pushOrderData.get(purOrderId);
            if (collection == null) {
                collection = new HashSet<>(8);
            }
            Long subentryentityid = dy.getLong("subentryentityid");
            if (subentryentityid != null) {
                collection.add(subentryentityid);
            }
            if (!CollectionUtils.isEmpty(collection)) {
                pushOrderData.put(purOrderId, collection);
            }
        }
    }


    /*
     * 组装参数
     */
    private static void assembleCosmicParam(String subsrcbillentryid, DynamicObject row,
                                            Map<String, String> salOutInfoMap, Map<String, BigDecimal> overQtyToCreateToMap) {

        // 基本数量和不带单位的数量
        BigDecimal qty = overQtyToCreateToMap.get(subsrcbillentryid);
        // Writes the same value twice, once under the quantity key and once under the
        // base-quantity key. toPlainString keeps exponent notation out, so 1E+3 is written as
        // "1000".
        if (qty != null) {
            salOutInfoMap.put("curconsumesubqty_" + subsrcbillentryid , qty.toPlainString());
            salOutInfoMap.put("curconsumesubbaseqty_" + subsrcbillentryid , qty.toPlainString());
        }
    }
}
