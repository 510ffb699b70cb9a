/*
 * Handles the unaudit of material requisition outbound bills. It has the framework load the
 * return, purchase and VMI settlement fields, and zeroes them on every entry when the operation
 * transaction begins. After the transaction it adjusts reservations on the upstream requisition
 * bills. Bills are split into red (invscheme business direction "1") and blue (any other value).
 * Their upstream requisition bill ids are found through the link tracker, and each group goes to a
 * reservation service call in its own new transaction.
 */
package kd.scmc.im.opplugin.outbill;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scmc.im.business.helper.ApplyBillCloseHelper;
import kd.scmc.im.business.helper.ImECServiceHelper;

/**
 * 物料领用出库单反审核
 */
public class MaterialReqOutBillUnAuditOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(MaterialReqOutBillUnAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys join the fields the framework loads for the operation.
        // beginOperationTransaction writes the return, purchase and VMI fields, and
        // doUnReleaseReserve reads invscheme.
        e.getFieldKeys().add("isvirtualbill");
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("invscheme");
        e.getFieldKeys().add("returnqty");
        e.getFieldKeys().add("returnbaseqty");
        e.getFieldKeys().add("remainreturnqty");
        e.getFieldKeys().add("remainreturnbaseqty");
        e.getFieldKeys().add("vmisettleqty");
        e.getFieldKeys().add("vmisettlebaseqty");
        e.getFieldKeys().add("vmiremainsettleqty");
        e.getFieldKeys().add("vmiremainsettlebaseqty");
        e.getFieldKeys().add("purchasedqty");
        e.getFieldKeys().add("remainpurqty");
        e.getFieldKeys().add("purchasedamount");
        e.getFieldKeys().add("remainpuramount");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entrys) {
                // Both the quantity and base-unit versions of each counter are reset to zero. The
                // reset runs inside the operation's transaction.
                entry.set("returnqty", BigDecimal.ZERO);
                entry.set("remainreturnqty", BigDecimal.ZERO);
                entry.set("returnbaseqty", BigDecimal.ZERO);
                entry.set("remainreturnbaseqty", BigDecimal.ZERO);
                entry.set("purchasedqty", BigDecimal.ZERO);
                entry.set("remainpurqty", BigDecimal.ZERO);
                entry.set("purchasedamount", BigDecimal.ZERO);
                entry.set("remainpuramount", BigDecimal.ZERO);
                entry.set("vmisettleqty", BigDecimal.ZERO);
                entry.set("vmisettlebaseqty", BigDecimal.ZERO);
                entry.set("vmiremainsettleqty", BigDecimal.ZERO);
                entry.set("vmiremainsettlebaseqty", BigDecimal.ZERO);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // This runs after the operation transaction, so the reservation calls below are outside
        // it; each group opens its own requiresNew transaction.
        doUnReleaseReserve(e);
    }

    /**
     * 物料领用单反审核 订单关闭 取关时 调用接口释放该行原订单预留量
     */
    private void doUnReleaseReserve(AfterOperationArgs e) {
        // Each bill goes into exactly one of two id sets by its business direction. For example,
        // bizdirection "1" puts the bill in redIds, while "0", an empty string or null puts it in
        // blueIds.
        DynamicObject[] dataEntities = e.getDataEntities();
        // 蓝字
        Set<Long> blueIds = new HashSet<>(dataEntities.length);
        // 红字
        Set<Long> redIds = new HashSet<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            long id = dataEntity.getLong("id");
            // invscheme is expected to be set on every bill, because its direction is read
            // directly.
            DynamicObject invScheme = dataEntity.getDynamicObject("invscheme");
            String bizDirection = invScheme.getString("bizdirection"); // 业务方向 1-红字
            if ("1".equals(bizDirection)) {
                redIds.add(id);
            } else {
                blueIds.add(id);
            }
        }
        // The union lets a single tracker call load upstream links for all bills of both
        // directions.
        Set<Long> ids = new HashSet<>(dataEntities.length);
        ids.addAll(blueIds);
        ids.addAll(redIds);
        // 查询所有id关联上游的节点
        Map<Long, BFRowLinkUpNode> longBFRowLinkUpNodeMap = BFTrackerServiceHelper.loadBillLinkUpNodes("im_materialreqoutbill", ids.toArray(new Long[0]), false);
        // 获取上游
        TableDefine tableDefine = EntityMetadataCache.loadMainTableDefine("im_materialreqbill");
        // The requisition bill's main table id filters the source nodes, so only upstream rows of
        // im_materialreqbill are collected, not other bill types in the link chain.
        Long tableId = tableDefine.getTableId();
        // 蓝字 上游单据id
        Set<Long> blueSrcIds = new HashSet<>(dataEntities.length);
        // 红字 上游单据id
        Set<Long> redSrcIds = new HashSet<>(dataEntities.length);
        for (Map.Entry<Long, BFRowLinkUpNode> longBFRowLinkUpNodeEntry : longBFRowLinkUpNodeMap.entrySet()) {
            Long outBillId = longBFRowLinkUpNodeEntry.getKey();
            BFRowLinkUpNode value = longBFRowLinkUpNodeEntry.getValue();
            List<BFRowLinkUpNode> sourceNodes = value.findSourceNodes(tableId);
            for (BFRowLinkUpNode sourceNode : sourceNodes) {
                BFRowId rowId = sourceNode.getRowId();
                Long srcBillId = rowId.getBillId();
                // A bill sits in only one direction set, so its source bill ids go to the matching
                // group. The same requisition bill can still land in both groups when red and blue
                // outbound bills link to it.
                if (blueIds.contains(outBillId)) {
                    blueSrcIds.add(srcBillId);
                } else if (redIds.contains(outBillId)) {
                    redSrcIds.add(srcBillId);
                }
            }
        }
        // 处理红字、蓝字
        redBillUnAuditUnRelease(redSrcIds);
        // The red group is processed before the blue one; each method returns at once when its set
        // is empty.
        blueBillUnAuditRelease(blueSrcIds);
    }

    /**
     * 红字单反审核 释放原订单
     */
    private void redBillUnAuditUnRelease(Set<Long> redSrcIds) {
        // Returning here skips the helper query and the transaction when no red bill has a
        // requisition source.
        if (redSrcIds.isEmpty()) {
            return;
        }
        // Only entry ids the helper returns for code "D" are passed on. An empty result ends the
        // method without a service call.
        Set<Long> entryIds = ApplyBillCloseHelper.getMaterialReqBillEntryIds(redSrcIds, "D");
        if (entryIds.isEmpty()) {
            return;
        }
        // 创建事务
        try (TXHandle tx = TX.requiresNew("reserveTX")) {
            // The release call runs in a new transaction named reserveTX. try-with-resources
            // closes the handle whether the call returns or throws.
            ImECServiceHelper.billRowCloseReserveRelease(entryIds, "im_materialreqbill", "rowclose");
        }
    }

    /**
     * 蓝字单反审核 取关时 操作已反关闭的行
     */
    private void blueBillUnAuditRelease(Set<Long> blueSrcIds) {
        if (blueSrcIds.isEmpty()) {
            return;
        }
        // This mirrors the red path, but uses code "C" and the row-unclose release with operation
        // "rowunclose".
        Set<Long> entryIds = ApplyBillCloseHelper.getMaterialReqBillEntryIds(blueSrcIds, "C");
        if (entryIds.isEmpty()) {
            return;
        }
        // 创建事务
        try (TXHandle tx = TX.requiresNew("reserveTX")) {
            ImECServiceHelper.billRowUnCloseReserveRelease(entryIds, "im_materialreqbill", "rowunclose");
        }
    }

}
