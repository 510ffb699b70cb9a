// Stand-in for the tax app (not the real one): the base of its trading-tax fill-back operation
// plug-in. For each bill of the operation it reads the bill's tax records (entity
// "taxc_tradingtaxrecord", by "bizbillid"), lets the subclass work out the fill-back on a copy of
// the bill (synchTaxAmount), writes that fill-back into the bill, calls executeFillBackExt with the
// bill and the copy, and saves the bill.
package kd.bos.ext.scmc.taxc.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public abstract class AbstractTradingTaxFilBackOp extends AbstractOperationServicePlugIn {
    private static final String ENTRY_KEY = "billentry";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            List<DynamicObject> taxRecords = Arrays.asList(BusinessDataServiceHelper.load("taxc_tradingtaxrecord", null,
                    new QFilter("bizbillid", "=", bill.getPkValue()).toArray()));
            DynamicObject billNew = Store.copy(bill, false);
            TaxcRecordFillBack fillBack = synchTaxAmount(billNew, ENTRY_KEY, taxRecords);
            if (fillBack != null && fillBack.getEntryKey() != null) {
                for (DynamicObject row : bill.getDynamicObjectCollection(fillBack.getEntryKey())) {
                    Map<String, Object> values = fillBack.getEntryValues().get(row.getPkValue());
                    if (values != null) {
                        values.forEach(row::set);
                    }
                }
            }
            executeFillBackExt(bill, billNew);
            SaveServiceHelper.save(new DynamicObject[] {bill});
        }
    }

    /** The fill-back of one bill from its tax records; the base's writes nothing back. */
    protected TaxcRecordFillBack synchTaxAmount(DynamicObject bill, String entryKey, List<DynamicObject> taxRecords) {
        return new TaxcRecordFillBack();
    }

    /** Called after the fill-back is written into the bill, with the copy it was worked out on. */
    protected void executeFillBackExt(DynamicObject sourceBill, DynamicObject billNew) {
    }
}
