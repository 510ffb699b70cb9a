/*
 * Runs when the operation's transaction ends and removes the supplier-collaboration bills
 * generated downstream from the processed receive bills. Nothing happens unless the
 * intersystem-call switch is on. Bills are sorted into blue and red lists only when their supplier
 * is collaborative and the remote isCQConfig service returns true. For each list, getTargetBillIds
 * gathers the downstream bill ids from link tracking, and deleteTargetBill passes them to the
 * remote unaudit-and-delete service under the matching entity name.
 */
package kd.scmc.im.opplugin.recbill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scmc.im.business.helper.ImECServiceHelper;
import kd.scmc.im.business.helper.SystemCallParamHelper;

/**
 * @description: 反审核时删除供应商协同中由本单生成的下游单据（pur_receipt / pur_receipt_return）
 */
public class PurRecBillUnAuditToPurReceiveOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(PurRecBillUnAuditToPurReceiveOp.class);

    private static final String PUR_RECEIPT = "pur_receipt";

    private static final String PUR_RECEIPT_RETURN = "pur_receipt_return";

    private static final String REVERSE = "1";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds these fields to the loaded data so that endOperationTransaction can read supplier,
        // the scheme's bizdirection and the entries.
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("supplier");
        keys.add("invscheme");
        keys.add("billentry");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        //需判断是否启用供应商协同，若未启用，则不作任何处理
        boolean enable = SystemCallParamHelper.isEnable("sbs_intersystemcallconf", "KC0004");
        if (!enable) {
            return;
        }

        //调用供应商协同提供的查看是否来源苍穹接口
        boolean isCQConfig = false;


        // A remote failure, or a null result that breaks the Boolean unboxing, is logged and
        // turned into a KDBizException. The operation then fails instead of going on without
        // deleting anything.
        try {
            isCQConfig = (Boolean) DispatchServiceHelper.invokeBizService(
                    "scm", "pur",
                    "IBillGenericService", "isCQConfig");

        } catch (Exception ex) {
            log.error("调用供应商协同提供的查看是否来源苍穹接口异常", ex);
            throw new KDBizException(ResManager.loadKDString("调用供应商协同提供的查看是否来源苍穹接口异常，请稍后重试。",
                                                             "PurRecBillUnAuditToPurReceiveOp_4",
                                                             "scmc-im-opplugin",
                                                             new Object[]{}));
        }


        // isCQConfig is fetched once and applies to every bill in the batch, so it either admits
        // all collaborative bills or none.
        int length = dataEntities.length;
        List<Long> blueIds = new ArrayList<>();
        List<Long> redIds = new ArrayList<>(16);
        for (int i = 0; i < length; i++) {
            DynamicObject bill = dataEntities[i];
            DynamicObject supplier = bill.getDynamicObject("supplier");
            //当前供应商为协同供应商且启用协同时，蓝字单删除下游收货单，红字单删除下游退货单
            if (supplier != null) {
                DynamicObject invScheme = bill.getDynamicObject("invscheme");
                String bizDirection = invScheme.getString("bizdirection");
                // A bizdirection of "1" puts a bill in redIds. Any other value, including null,
                // puts it in blueIds, which leads to pur_receipt deletion.
                boolean isRedBill = REVERSE.equals(bizDirection);

                boolean isSuppColla = supplier.getBoolean("issuppcolla");
                if (isSuppColla && isCQConfig){
                    if (isRedBill){
                        redIds.add((Long) bill.getPkValue());
                    } else {
                        blueIds.add((Long) bill.getPkValue());
                    }
                }
            }
        }

        if (!blueIds.isEmpty()) {
            // Both lists trace links from im_purreceivebill and differ only in the target entity
            // name handed to deleteTargetBill.
            List<BFRowLinkDownNode> loadLinkDownNodes = BFTrackerServiceHelper.loadLinkDownNodes("im_purreceivebill", blueIds.toArray(new Long[0]), OperateOption.create());
            Set<Object> findTargetBillIds = getTargetBillIds(loadLinkDownNodes);
            deleteTargetBill(findTargetBillIds, PUR_RECEIPT);
        }

        if (!redIds.isEmpty()) {
            // 退货单
            List<BFRowLinkDownNode> loadReturnLinkDownNodes = BFTrackerServiceHelper.loadLinkDownNodes("im_purreceivebill", redIds.toArray(new Long[0]), OperateOption.create());
            Set<Object> findReturnTargetBills = getTargetBillIds(loadReturnLinkDownNodes);
            deleteTargetBill(findReturnTargetBills, PUR_RECEIPT_RETURN);
        }
    }


    /**
     * Collects the bill id of each direct child node one level down, without recursing further.
     * The set removes duplicates when several source rows link to the same target bill. An empty
     * node list gives an empty set.
     */
    private Set<Object> getTargetBillIds(List<BFRowLinkDownNode> loadLinkDownNodes) {
        Set<Object> findTargetBillIds = new HashSet<>();
        for (BFRowLinkDownNode node : loadLinkDownNodes) {
            Map<BFRowId, BFRowLinkDownNode> srowIdMap = node.getTNodes();
            for (BFRowLinkDownNode sNode : srowIdMap.values()) {
                Long targetBillId = sNode.getRowId().getBillId();
                findTargetBillIds.add(targetBillId);
            }
        }
        return findTargetBillIds;
    }

    private void deleteTargetBill(Set<Object> findTargetBillIds, String entityName) {
        // Returns before any remote call when nothing was found, so bills without downstream links
        // cost nothing.
        if (findTargetBillIds == null || findTargetBillIds.isEmpty()) {
            return;
        }
        Map param = new HashMap(2);
        List list = new ArrayList(findTargetBillIds);
        // The service receives a map with two keys: "ids" holds the target bill ids as a list and
        // "entityName" holds pur_receipt or pur_receipt_return.
        param.put("ids", list);
        param.put("entityName", entityName);
        ImECServiceHelper.callScmPurBillUnAduitAndDeleteService(param, Collections.emptyList());
    }
}
