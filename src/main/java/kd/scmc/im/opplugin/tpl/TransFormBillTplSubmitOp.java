/*
 * Operation plugin for submitting transfer-form bills: it asks for the profit centre fields to be
 * loaded, passes each bill's biztime and bookdate through DateUtils.getDate when the transaction
 * begins, and, when the business group model is on, records the submitted bills' ids through
 * BizGroupRecordHelper after the transaction.
 */
package kd.scmc.im.opplugin.tpl;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.BizGroupRecordHelper;
import kd.scmc.im.utils.DateUtils;

public final class TransFormBillTplSubmitOp extends AbstractOperationServicePlugIn
{
  public void onPreparePropertys(PreparePropertysEventArgs e)
  {
    super.onPreparePropertys(e);

    e.getFieldKeys().add("profitcenter");

    e.getFieldKeys().add("profitcenter1");
  }

  public void beginOperationTransaction(BeginOperationTransactionArgs e)
  {
    super.beginOperationTransaction(e);

    DynamicObject[] invBills = e.getDataEntities();
    for (DynamicObject invBill : invBills) {
      invBill.set("biztime", DateUtils.getDate(invBill.getDate("biztime")));
      invBill.set("bookdate", DateUtils.getDate(invBill.getDate("bookdate")));
    }
  }

  public void endOperationTransaction(EndOperationTransactionArgs e)
  {
    // The trace span closes with the try block even if recording throws. Ids go into a set so a
    // bill listed twice is recorded once, and the form id from billEntityType tells the helper
    // which bill type they belong to.
    try (TraceSpan trace = Tracer.create("TransFormBillTplSubmitOp", "endOperationTransaction"))
    {
      DynamicObject[] invBills = e.getDataEntities();
      String formId = this.billEntityType.getName();
      if (BizGroupRecordHelper.isBizGroupModel()) {
        Set<Long> invBillIds = new HashSet<>(16);
        for (DynamicObject invBill : invBills) {
          Long id = Long.valueOf(invBill.getLong("id"));
          invBillIds.add(id);
        }
        BizGroupRecordHelper.createRecord(invBillIds, formId, true);
      }
    }
  }
}
