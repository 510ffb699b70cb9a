/*
 * Handles row close on requisition-style bills. Transfer applications (form im_transapply) keep
 * their row status in rowbillstatus, and other forms keep it in rowstatus. Before the transaction
 * it collects the ids of every row whose status is D. Inside the transaction it marks a bill's
 * header D once no row is left open. For transfer applications it also wraps each bill's collected
 * rows in a new transfer bill carrying the source biztime and hands them to TransInIsOverHelper.
 * When the transaction ends, the collected ids, the form id and the operation key go to
 * ImECServiceHelper for reservation release.
 */
package kd.scmc.im.opplugin.outbill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.helper.ImECServiceHelper;
import kd.scmc.im.business.helper.TransInIsOverHelper;

public class MaterialReqBillRowCloseOp extends AbstractOperationServicePlugIn{
    /**
     * Filled in beforeExecuteOperationTransaction with the ids of the bills' closed rows. Both later
     * handlers check for null, so they do nothing if it was never filled.
     */
    private Set<Long> entryIds;
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        final List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("rowbillstatus");
        fieldKeys.add("biztime");
        fieldKeys.add("rowstatus");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();

        // An empty batch returns here, before dataEntities[0] is read for the form id.
        if(dataEntities.length == 0){
            return;
        }
        // The form type is read from the first bill only and then applies to the whole batch.
        String formId = dataEntities[0].getDataEntityType().getName();
        boolean isTransApply = "im_transapply".equals(formId);
        String closeStatusKey = isTransApply ? "rowbillstatus" : "rowstatus";
        List<DynamicObject> closeDatas = new ArrayList<>(dataEntities.length);
        for (DynamicObject dynamicObject : dataEntities) {
            DynamicObjectCollection billEntry = dynamicObject.getDynamicObjectCollection("billentry");
            List<DynamicObject> entrys = new ArrayList<>(billEntry.size());
            // 判断存在未关闭的明细，有则不更新主单的整单状态，否则主单更新为已关闭
            boolean isExistsUnClose = billEntry.stream().anyMatch(
                    entry -> !"D".equalsIgnoreCase(entry.getString(closeStatusKey)));
            // Example: rows D, D, D leave isExistsUnClose false, so the header becomes D. Rows D,
            // B leave the header unchanged. An empty billentry also yields false, so a bill with
            // no rows is set to D.
            if (!isExistsUnClose) {
                dynamicObject.set("billstatus", "D");
            }
            // 记录已关闭的调拨申请单
            if(isTransApply && entryIds!=null){
                // entryIds holds every row that was D in beforeExecuteOperationTransaction, not
                // only rows closed by this call, so rows already closed earlier are passed along
                // too.
                for (DynamicObject entry : billEntry) {
                    if (entryIds.contains(entry.getPkValue())) {
                        entrys.add(entry);
                    }
                }
                if (!entrys.isEmpty()) {
                    // A new im_transapply object is built instead of passing the source bill, so
                    // the helper receives only the closed rows and the business time.
                    DynamicObject transBill = BusinessDataServiceHelper.newDynamicObject("im_transapply");
                    transBill.set("biztime", dynamicObject.get("biztime"));
                    transBill.getDynamicObjectCollection("billentry").addAll(entrys);
                    closeDatas.add(transBill);
                }
            }
        }
        // One helper call covers every bill in the batch. closeDatas can only be non-empty for
        // transfer applications.
        if (!closeDatas.isEmpty() && isTransApply) {
            TransInIsOverHelper.invokeCalServiceByEc(closeDatas.toArray(new DynamicObject[closeDatas.size()]));
        }
    }
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // The set is recreated on each call, so ids from an earlier operation on this plugin
        // instance do not carry over.
        entryIds=new HashSet<>(dataEntities.length);
        // Reads the plugin's billEntityType instead of a data entity, so this line also works on
        // an empty batch.
        String closeStatusKey = "im_transapply".equals(billEntityType.getName()) ? "rowbillstatus" : "rowstatus";
        for (DynamicObject dataEntity : dataEntities) {
            for (DynamicObject entry : dataEntity.getDynamicObjectCollection("billentry")) {
                if ("D".equals(entry.getString(closeStatusKey))) {
                    entryIds.add(entry.getLong("id"));
                }
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // With no closed rows there is nothing to release, and the method returns before reading
        // the entities.
        if(entryIds == null || entryIds.isEmpty()){
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();

        if(dataEntities.length == 0){
            return;
        }
        String formId = dataEntities[0].getDataEntityType().getName();
        String operationKey = e.getOperationKey();
        // All collected ids, from every bill in the batch, go to the helper in a single call.
        ImECServiceHelper.billRowCloseReserveRelease(entryIds,formId,operationKey);

    }
}
