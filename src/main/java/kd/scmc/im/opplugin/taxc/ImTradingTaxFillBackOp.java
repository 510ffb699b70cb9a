/*
 * Writes tax results from tax records back onto inventory bills, building on the shared
 * trading-tax fill-back operation. synchTaxAmount groups the records by bill row and has
 * ImAmountReCalculator apply them and recompute amounts. It then stores the positions of rows
 * whose tax rate must be cleared in the operation option under clearTaxRateIndex.
 * executeFillBackExt copies deductible figures for im_purinbill from the new bill to the source
 * bill and blanks the tax rate on the stored rows. That option variable is the only state the two
 * methods share.
 */
package kd.scmc.im.opplugin.taxc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;
import kd.bos.ext.scmc.taxc.opplugin.AbstractTradingTaxFilBackOp;
import kd.scmc.im.business.taxc.ImAmountReCalculator;

public class ImTradingTaxFillBackOp extends AbstractTradingTaxFilBackOp {

    /**
     * Loads the currency, price, quantity, discount, tax and amount fields that the recalculation
     * reads and writes; im_purinbill also loads the deductible, cost and taxpayer fields.
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        final List<String> fieldKeys = e.getFieldKeys();

        fieldKeys.add("settlecurrency");
        fieldKeys.add("currency");
        fieldKeys.add("exchangerate");
        fieldKeys.add("quotation");
        fieldKeys.add("taxamount");
        fieldKeys.add("curtaxamount");
        fieldKeys.add("price");
        fieldKeys.add("qty");
        fieldKeys.add("taxrate");
        fieldKeys.add("discounttype");
        fieldKeys.add("discountrate");
        fieldKeys.add("discountamount");
        fieldKeys.add("amount");
        fieldKeys.add("amountandtax");
        fieldKeys.add("curamount");
        fieldKeys.add("curamountandtax");
        fieldKeys.add("priceandtax");
        fieldKeys.add("actualprice");
        fieldKeys.add("actualtaxprice");
        fieldKeys.add("taxrateid");
        fieldKeys.add("biztime");

        if ("im_purinbill".equals(billEntityType.getName())) {
            fieldKeys.add("intercostamt");
            fieldKeys.add("curdeductibleamt");
            fieldKeys.add("deductiblerate");
            fieldKeys.add("taxpayertype");
            fieldKeys.add("billtype");
        }
    }

    protected TaxcRecordFillBack synchTaxAmount(final DynamicObject bill, final String entryKey,
                                                final List<DynamicObject> taxRecords) {
        TaxcRecordFillBack fillBack = new TaxcRecordFillBack();
        // A missing bill, entry key or record list returns an empty fill-back and leaves both the
        // bill and the option untouched.
        if (bill == null || taxRecords == null || entryKey == null) {
            return fillBack;
        }

        Map<Long, List<DynamicObject>> groupTaxRecordsByEntryId = groupTaxRecordsByEntryId(taxRecords);
        // Drops any index set left by a previous call, so executeFillBackExt cannot clear rows
        // chosen for another bill.
        operateOption.removeVariable("clearTaxRateIndex");
        HashSet<Integer> clearTaxRateIndex = ImAmountReCalculator.processTaxAmounts(bill, billEntityType.getName(),
                entryKey, groupTaxRecordsByEntryId);
        String indexString = SerializationUtils.toJsonString(clearTaxRateIndex);
        operateOption.setVariableValue("clearTaxRateIndex", indexString);
        // Amounts are recomputed only after the tax amounts are applied, and the fill-back is
        // built from the recomputed bill.
        ImAmountReCalculator.calculateAmounts(bill, billEntityType.getName());

        return ImAmountReCalculator.buildFillBack(bill, billEntityType.getName());
    }

    private Map<Long, List<DynamicObject>> groupTaxRecordsByEntryId(final List<DynamicObject> taxRecords) {
        // 按行id分组
        Map<Long, List<DynamicObject>> taxRecordsGroupedByEntryId = new HashMap<>();
        for (DynamicObject taxRecord : taxRecords) {
            // Records are keyed by bizbillentryid, keeping input order. For example, two records
            // for row 101 and one for row 102 give {101: [r1, r2], 102: [r3]}.
            Long entryId = taxRecord.getLong("bizbillentryid");
            taxRecordsGroupedByEntryId.computeIfAbsent(entryId, k -> new ArrayList<>()).add(taxRecord);
        }
        return taxRecordsGroupedByEntryId;
    }

    @Override
    protected void executeFillBackExt(final DynamicObject sourceBill, final DynamicObject billNew) {
        super.executeFillBackExt(sourceBill, billNew);

        // 采购入库单回写可抵扣金额与可抵扣税率
        if ("im_purinbill".equals(billEntityType.getName())) {
            // Rows are matched by position, so the new bill needs at least as many billentry rows
            // as the source, in the same order.
            DynamicObjectCollection sourceBillEntry = sourceBill.getDynamicObjectCollection("billentry");
            DynamicObjectCollection cloneBillEntry = billNew.getDynamicObjectCollection("billentry");
            int rowCount = sourceBillEntry == null ? 0 : sourceBillEntry.size();
            for (int i = 0; i < rowCount; i++) {
                DynamicObject cloneRow = cloneBillEntry.get(i);
                DynamicObject sourceRow = sourceBillEntry.get(i);

                sourceRow.set("curdeductibleamt", cloneRow.getBigDecimal("curdeductibleamt"));
                sourceRow.set("deductiblerate", cloneRow.getBigDecimal("deductiblerate"));
            }
        }

        // Row positions come from synchTaxAmount through the option. The tax rate and tax rate id
        // are nulled on those source rows, and the variable is then removed so the clearing
        // happens once.
        String indexString = operateOption.getVariableValue("clearTaxRateIndex");
        if (indexString != null) {
            HashSet<Integer> indexSet = SerializationUtils.fromJsonString(indexString, HashSet.class);
            DynamicObjectCollection collection = sourceBill.getDynamicObjectCollection("billentry");
            for (Integer index : indexSet) {
                collection.get(index).set("taxrate", null);
                collection.get(index).set("taxrateid", null);
            }
            operateOption.removeVariable("clearTaxRateIndex");
        }
    }

}
