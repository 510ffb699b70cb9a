/*
 * Unsubmit handling for location transfer bills. It loads the biztime, owner, ownertype, outowner,
 * outownertype and profitcenter fields, and runs BillTplOtherValidatorPlugin for "unsubmit" when
 * validators are added. When the transaction begins, it refuses an empty or null bill set with the
 * bill-not-exists error. After the transaction, it passes the bills, the operation type, the form
 * id and the operate option to TriggerEventHelper.triggerEventByOp.
 */
package kd.scmc.im.opplugin.location;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.errorcode.InvBaseErrorCode;
import kd.scmc.im.helper.TriggerEventHelper;
import kd.scmc.im.validator.plugin.BillTplBaseValidatorPlugin;
import kd.scmc.im.validator.plugin.BillTplOtherValidatorPlugin;

public class LocationTransferUnSubmitOP extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("biztime");
        e.getFieldKeys().add("owner");
        e.getFieldKeys().add("ownertype");
        e.getFieldKeys().add("outowner");
        e.getFieldKeys().add("outownertype");
        e.getFieldKeys().add("profitcenter");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // 单据模板基础校验
        BillTplBaseValidatorPlugin tplValidator =
            new BillTplOtherValidatorPlugin(e, "unsubmit", this.billEntityType.getName());
        // validate runs while validators are being added, using the event args, the operation key
        // "unsubmit" and the bill entity name.
        tplValidator.validate();

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        try (TraceSpan span = Tracer.create("LocationTransferUnSubmitOP", "beginOperationTransaction")) {
            super.beginOperationTransaction(e);
            DynamicObject[] invBills = e.getDataEntities();
            if (invBills == null || invBills.length == 0) {
                // Unlike the save plugin, which just returns on an empty batch, unsubmit throws
                // here so that an empty request fails.
                throw new KDBizException(InvBaseErrorCode.getBILL_NOT_EXISTS());
            }

        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // The operation type comes from the "type" entry of the operation metadata and is passed
        // on with the form id when the events are triggered.
        String operate = (String)operateMeta.get("type");
        String formId = billEntityType.getName();
        TriggerEventHelper triggerEventHelper = new TriggerEventHelper();
        triggerEventHelper.triggerEventByOp(e.getDataEntities(), operate, formId, this.getOption());
    }
}
