/*
 * Runs after direct transfer bills are audited and does two things in order. First it splits the
 * bills by the business direction of their inventory scheme and follows the tracked links back to
 * source transfer apply bills. It then closes the entry reservations for applies linked to blue
 * bills and reopens them for applies linked to red bills, each in a new transaction. Then, for
 * bills that are neither charge-offs nor charged off and whose scheme number is 318, it pushes
 * each entry with keepertype bd_supplier and a non-null oemorg into an other inbound bill and
 * saves the result.
 */
package kd.scmc.im.opplugin.transbill;

import java.util.ArrayList;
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
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.scmc.im.business.helper.ApplyBillCloseHelper;
import kd.scmc.im.business.helper.ImECServiceHelper;

/**
 * 直接调拨单审核后处理
 * 1.蓝字单据关闭来源调拨申请单分录的预留，红字单据反关闭来源调拨申请单分录的预留
 * 2.委外直接调拨到供应商仓库的情况下，生成其它入库单
 */
public class TransDirBillAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        // invscheme supplies both the number checked in doPushOtherIn and the bizdirection read in
        // doReleaseReserve.
        fields.add("invscheme");
        fields.add("inorg");
        fields.add("transtype");
        fields.add("isfreegift");
        fields.add("warehouse");
        fields.add("location");
        fields.add("outinvstatus");
        fields.add("outinvtype");
        fields.add("project");
        fields.add("ownertype");
        fields.add("owner");
        fields.add("keepertype");
        fields.add("keeper");
        fields.add("outwarehouse");
        fields.add("mainbillentity");
        fields.add("mainbillid");
        fields.add("oemorg");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // 处理来源调拨申请单的预留：蓝字单据关闭，红字单据反关闭
        doReleaseReserve(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        //委外直接调拨到供应商仓库的情况下，生成其它入库单
        doPushOtherIn(dataEntities);
    }

    // 委外直接调拨到供应商仓库的情况下，生成其它入库单
    private void doPushOtherIn(DynamicObject[] dataEntities) {
        List<ListSelectedRow> selectedRows = new ArrayList<>(dataEntities.length);
        for (DynamicObject data : dataEntities) {
            // All three conditions must hold for a bill to qualify. invscheme must not be null, or
            // the chained getString call throws.
            boolean isPushEntry = !data.getBoolean("ischargeoff")
                    && !data.getBoolean("ischargeoffed")
                    && "318".equals(data.getDynamicObject("invscheme").getString("number"));
            if (isPushEntry) {
                DynamicObjectCollection billEntryList = data.getDynamicObjectCollection("billentry");
                for (DynamicObject entry : billEntryList) {
                    // Each matching entry becomes its own ListSelectedRow keyed by bill id and
                    // entry id. For example, a bill with three qualifying rows yields three
                    // selected rows, and rows with another keeper type are left out.
                    if ("bd_supplier".equals(entry.getString("keepertype")) && entry.getDynamicObject("oemorg") != null) {
                        // 每个符合条件的分录单独作为一行下推
                        ListSelectedRow selectedRow = new ListSelectedRow(data.getPkValue());
                        selectedRow.setEntryEntityKey("billentry");
                        selectedRow.setEntryPrimaryKeyValue(entry.getPkValue());
                        selectedRows.add(selectedRow);
                    }
                }
            }
        }
        if (selectedRows.isEmpty()) {
            return;
        }
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("im_transdirbill");
        pushArgs.setTargetEntityNumber("im_otherinbill");
        // The push is marked as already permitted and uses the fixed conversion rule below.
        // Because autoSave is set, pushAndSave also saves the generated other inbound bills.
        pushArgs.setHasRight(true);
        pushArgs.setRuleId("2276311378958638080");
        pushArgs.setBuildConvReport(true);
        pushArgs.setSelectedRows(selectedRows);
        pushArgs.setAutoSave(true);
        ConvertServiceHelper.pushAndSave(pushArgs);
    }


    // 按业务方向区分蓝字、红字单据，查找来源调拨申请单后分别处理其预留
    private void doReleaseReserve(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> blueIds = new HashSet<>(dataEntities.length);
        Set<Long> redIds = new HashSet<>(dataEntities.length);

        for (DynamicObject dataEntity : dataEntities) {
            long id = dataEntity.getLong("id");
            DynamicObject invScheme = dataEntity.getDynamicObject("invscheme");
            String bizDirection = invScheme.getString("bizdirection");
            // 1为红字，其余为蓝字
            if ("1".equals(bizDirection)) {
                redIds.add(id);
            } else {
                blueIds.add(id);
            }
        }

        // This is the union of the blue and red ids, so a single link lookup covers every audited
        // bill.
        Set<Long> ids = new HashSet<>(16);
        ids.addAll(blueIds);
        ids.addAll(redIds);
        // The map key is the id of this direct transfer bill, named billId below; the
        // values lead back to its upstream bills.
        Map<Long, BFRowLinkUpNode> longBFRowLinkUpNodeMap = BFTrackerServiceHelper.loadBillLinkUpNodes("im_transdirbill", ids.toArray(new Long[0]), false);
        // Source nodes are filtered by the main table id of im_transapply, so only links to
        // transfer apply bills are collected.
        TableDefine tableDefine = EntityMetadataCache.loadMainTableDefine("im_transapply");
        Long tableId = tableDefine.getTableId();
        Set<Long> blueSrcIds = new HashSet<>(dataEntities.length);
        Set<Long> redSrcIds = new HashSet<>(dataEntities.length);


        for (Map.Entry<Long, BFRowLinkUpNode> longBFRowLinkUpNodeEntry : longBFRowLinkUpNodeMap.entrySet()) {
            Long billId = longBFRowLinkUpNodeEntry.getKey();
            BFRowLinkUpNode value = longBFRowLinkUpNodeEntry.getValue();
            List<BFRowLinkUpNode> sourceNodes = value.findSourceNodes(tableId);
            for (BFRowLinkUpNode sourceNode : sourceNodes) {
                BFRowId rowId = sourceNode.getRowId();
                Long srcBillId = rowId.getBillId();
                // Each source apply id goes into the set matching its audited bill's direction.
                // For example, blue bill 11 linked from apply 5 and red bill 12 linked from apply
                // 7 give blueSrcIds {5} and redSrcIds {7}. An apply linked from both a blue and a
                // red bill lands in both sets.
                if (blueIds.contains(billId)) {
                    blueSrcIds.add(srcBillId);
                } else if (redIds.contains(billId)) {
                    redSrcIds.add(srcBillId);
                }
            }
        }
        // Blue applies are handled before red ones, and each path opens its own transaction only
        // when it has entries to process.
        blueBillAuditRelease(blueSrcIds);
        redBillAuditUnRelease(redSrcIds);
    }

    // 红字单据审核：对来源调拨申请单中状态为C的分录执行行反关闭预留处理
    private void redBillAuditUnRelease(Set<Long> redSrcIds) {
        if (redSrcIds.isEmpty()) {
            return;
        }
        // Only the entries that the helper returns for status C are reopened; the blue path asks
        // for status D instead.
        Set<Long> entryIds = ApplyBillCloseHelper.getTansApplyEntryIds(redSrcIds, "C");

        if (entryIds.isEmpty()) {
            return;
        }

        // The reservation update runs in a newly opened transaction named reserveTX rather than
        // joining any transaction already active here.
        try (TXHandle tx = TX.requiresNew("reserveTX")) {
            ImECServiceHelper.billRowUnCloseReserveRelease(entryIds, "im_transapply", "rowunclose");
        }
    }

    // 蓝字单据审核：对来源调拨申请单中状态为D的分录执行行关闭预留释放
    private void blueBillAuditRelease(Set<Long> blueSrcIds) {
        if (blueSrcIds.isEmpty()) {
            return;
        }
        // This follows the same flow as the red path, but with status D and the rowclose action.
        Set<Long> entryIds = ApplyBillCloseHelper.getTansApplyEntryIds(blueSrcIds, "D");
        if (entryIds.isEmpty()) {
            return;
        }
        try (TXHandle tx = TX.requiresNew("reserveTX")) {
            ImECServiceHelper.billRowCloseReserveRelease(entryIds, "im_transapply", "rowclose");
        }
    }
}
