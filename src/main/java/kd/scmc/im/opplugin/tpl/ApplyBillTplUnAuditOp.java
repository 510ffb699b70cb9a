/*
 * Unaudits application bills. It loads the entry and profit-center fields and runs the
 * application-bill template checks for the unaudit operation. When no bill reaches the
 * transaction, it raises a bill-not-exists error.
 */
package kd.scmc.im.opplugin.tpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.errorcode.InvBaseErrorCode;
import kd.scmc.im.validator.plugin.ApplyBillValidatorPlugin;
import kd.scmc.im.validator.plugin.BillTplBaseValidatorPlugin;

public final class ApplyBillTplUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        String billForm = billEntityType.getName();
        e.getFieldKeys().add("billentry");

        // im_transapply loads both profitcenter and cprofitcenter; im_materialreqbill loads only
        // profitcenter.
        if ("im_transapply".equals(billForm)) {
            e.getFieldKeys().add("profitcenter");
            e.getFieldKeys().add("cprofitcenter");
        }
        if ("im_materialreqbill".equals(billForm)) {
            e.getFieldKeys().add("profitcenter");
        }
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        try (TraceSpan span = Tracer.create("ApplyBillTplUnAuditOp", "beginOperationTransaction")) {
            super.beginOperationTransaction(e);

            DynamicObject[] invBills = e.getDataEntities();
            if (invBills == null || invBills.length == 0) {
                // An empty batch throws here, and try-with-resources still closes the trace span.
                throw new KDBizException(InvBaseErrorCode.getBILL_NOT_EXISTS());
            }
        }
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Validation runs at once, while validators are being added, with the operation key
        // "unaudit" and the bill entity name.
        BillTplBaseValidatorPlugin tplValidator = new ApplyBillValidatorPlugin(e, "unaudit",
                billEntityType.getName());
        tplValidator.validate();
    }

}
