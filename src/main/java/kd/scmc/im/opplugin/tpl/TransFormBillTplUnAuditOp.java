/*
 * Operation plugin for unauditing transfer-form bills: it asks for the profit centre fields to be
 * loaded, rejects an operation with no bills at the start, and after the transaction deletes the
 * bills' business group records when that model is on.
 */
package kd.scmc.im.opplugin.tpl;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.BizGroupRecordHelper;
import kd.scmc.im.errorcode.InvBaseErrorCode;

public final class TransFormBillTplUnAuditOp extends AbstractOperationServicePlugIn
{
  public void onPreparePropertys(PreparePropertysEventArgs e)
  {
    super.onPreparePropertys(e);

    e.getFieldKeys().add("profitcenter");

    e.getFieldKeys().add("profitcenter1");
  }

  public void beginOperationTransaction(BeginOperationTransactionArgs e)
  {
    // Both steps run inside trace spans that try-with-resources closes even when an exception is
    // thrown.
    try (TraceSpan trace = Tracer.create("TransFormBillTplUnAuditOp", "beginOperationTransaction")) {
      super.beginOperationTransaction(e);

      DynamicObject[] invBills = e.getDataEntities();
      // A null or empty bill array aborts the transaction with the bill-not-exists error instead
      // of running with nothing to process.
      if ((invBills == null) || (invBills.length == 0))
        throw new KDBizException(InvBaseErrorCode.getBILL_NOT_EXISTS(), new Object[0]);
    }
  }

  public void endOperationTransaction(EndOperationTransactionArgs e)
  {
    try (TraceSpan trace = Tracer.create("TransFormBillTplUnAuditOp", "endOperationTransaction")) {
      String formId = this.billEntityType.getName();
      // Ids are deduplicated in a set and deleted with the flag false, where the unsubmit plugin
      // passes true to the same call.
      if (BizGroupRecordHelper.isBizGroupModel()) {
        DynamicObject[] invBills = e.getDataEntities();
        Set<Long> invBillIds = new HashSet<>(16);
        for (DynamicObject invBill : invBills) {
          Long id = Long.valueOf(invBill.getLong("id"));
          invBillIds.add(id);
        }
        BizGroupRecordHelper.deleteRecord(invBillIds, formId, false);
      }
    }
  }
}
