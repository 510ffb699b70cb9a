/*
 * Writes tax from tax records onto inventory bill entry rows, recomputes each row's amounts and
 * prices from that tax, and builds the fill-back data. processTaxAmounts sets taxamount, taxrate
 * and taxrateid. calculateAmounts then reads taxamount from billentry rows and derives settlement
 * and local amounts. buildFillBack copies those fields per entry primary key, so each step reads
 * what the step before it wrote. Purchase inbound bills also get deductible tax and inclusive cost
 * amounts.
 */
package kd.scmc.im.business.taxc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;

/**
 * 交易税回写：税记录的税额写入单据分录，重算金额，构建回写数据
 * <p>
 * A tax record (bizbillentryid, taxamount, taxrate, taxrateid) gives the tax of one entry row in
 * the settlement currency; a row's tax is the sum of its records. The tax-exclusive amount
 * (price x qty - discountamount) is the base the tax is added to.
 */
public class ImAmountReCalculator {

    private static final String ENTRY_KEY = "billentry";

    private static final String PURINBILL = "im_purinbill";

    /**
     * 税记录税额写入分录；分录税率取其税记录的税率，税记录税率不一致时返回该分录的行号（税率须清空）
     */
    public static HashSet<Integer> processTaxAmounts(DynamicObject bill, String formId, String entryKey,
            Map<Long, List<DynamicObject>> recordsByEntryId) {
        HashSet<Integer> clearTaxRateIndex = new HashSet<>();
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryKey);
        // i is the 0-based position in the entry collection, and this is the value the returned
        // set holds.
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            // 没有税记录的分录（或税记录的分录已不在单据上）不处理
            List<DynamicObject> records = recordsByEntryId.get(entry.getLong("id"));
            if (records == null || records.isEmpty()) {
                continue;
            }
            BigDecimal taxAmount = BigDecimal.ZERO;
            Set<BigDecimal> taxRates = new HashSet<>();
            for (DynamicObject record : records) {
                taxAmount = taxAmount.add(record.getBigDecimal("taxamount"));
                // Trailing zeros are stripped, so 13 and 13.00 count as one rate. Records with
                // rates 13 and 9 send this row's index to the set and leave its rate as it was.
                taxRates.add(record.getBigDecimal("taxrate").stripTrailingZeros());
            }
            entry.set("taxamount", taxAmount);
            if (taxRates.size() == 1) {
                // With a single distinct rate, the first record's rate and rate id stand for all
                // of them.
                entry.set("taxrate", records.get(0).getBigDecimal("taxrate"));
                entry.set("taxrateid", records.get(0).get("taxrateid"));
            } else {
                clearTaxRateIndex.add(i);
            }
        }
        return clearTaxRateIndex;
    }

    /**
     * 按税额重算分录金额、单价与本位币金额；采购入库单另算可抵扣税额、可抵扣税率与计成本金额
     */
    public static void calculateAmounts(DynamicObject bill, String formId) {
        // Amount and price precision come from the settlement currency, and local amount precision
        // comes from the bill currency. A missing currency means 2.
        int amtPrecision = precision(bill.getDynamicObject("settlecurrency"), "amtprecision");
        int pricePrecision = precision(bill.getDynamicObject("settlecurrency"), "priceprecision");
        int curAmtPrecision = precision(bill.getDynamicObject("currency"), "amtprecision");
        BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
        // 换算方式：0 直接汇率（原币 x 汇率），1 间接汇率（原币 / 汇率）
        boolean indirect = "1".equals(bill.getString("quotation"));
        for (DynamicObject entry : bill.getDynamicObjectCollection(ENTRY_KEY)) {
            BigDecimal qty = entry.getBigDecimal("qty");
            BigDecimal price = entry.getBigDecimal("price");
            BigDecimal taxAmount = entry.getBigDecimal("taxamount");
            // Example: price 10, qty 3 and discount 2 give amount 28.00. With tax 3.64,
            // amountandtax is 31.64.
            BigDecimal amount = price.multiply(qty).subtract(entry.getBigDecimal("discountamount"))
                    .setScale(amtPrecision, RoundingMode.HALF_UP);
            BigDecimal amountAndTax = amount.add(taxAmount);
            entry.set("amount", amount);
            entry.set("amountandtax", amountAndTax);
            // A zero quantity leaves actualprice and actualtaxprice as they were, which avoids a
            // division by zero.
            if (qty.signum() != 0) {
                entry.set("actualprice", amount.divide(qty, pricePrecision, RoundingMode.HALF_UP));
                entry.set("actualtaxprice", amountAndTax.divide(qty, pricePrecision, RoundingMode.HALF_UP));
            }
            // 含税单价：单价加上按金额比例分摊的税
            entry.set("priceandtax", amount.signum() == 0 ? price
                    : price.multiply(amountAndTax).divide(amount, pricePrecision, RoundingMode.HALF_UP));

            BigDecimal curAmount = toLocal(amount, exchangeRate, indirect, curAmtPrecision);
            BigDecimal curTaxAmount = toLocal(taxAmount, exchangeRate, indirect, curAmtPrecision);
            // Local amount and tax are converted and rounded separately, then summed, so the three
            // local fields agree. At a direct rate of 7 they are 196.00, 25.48 and 221.48.
            BigDecimal curAmountAndTax = curAmount.add(curTaxAmount);
            entry.set("curamount", curAmount);
            entry.set("curtaxamount", curTaxAmount);
            entry.set("curamountandtax", curAmountAndTax);

            if (PURINBILL.equals(formId)) {
                // 可抵扣的分录（可抵扣税率不为0）：可抵扣税率随税率，可抵扣税额为本位币税额
                BigDecimal deductibleAmt = BigDecimal.ZERO;
                if (entry.getBigDecimal("deductiblerate").signum() != 0) {
                    deductibleAmt = curTaxAmount;
                    if (entry.get("taxrate") != null) {
                        entry.set("deductiblerate", entry.getBigDecimal("taxrate"));
                    }
                }
                entry.set("curdeductibleamt", deductibleAmt);
                // Continuing the example with a non-zero deductible rate, intercostamt is 221.48 -
                // 25.48 = 196.00. With a zero rate it is the full 221.48.
                entry.set("intercostamt", curAmountAndTax.subtract(deductibleAmt));
            }
        }
    }

    /**
     * 回写数据：各分录的税率、税额、金额与单价
     */
    public static TaxcRecordFillBack buildFillBack(DynamicObject bill, String formId) {
        TaxcRecordFillBack fillBack = new TaxcRecordFillBack();
        fillBack.setEntryKey(ENTRY_KEY);
        String[] fields = {"taxrate", "taxrateid", "taxamount", "amount", "amountandtax", "priceandtax",
            "actualprice", "actualtaxprice", "curamount", "curtaxamount", "curamountandtax"};
        for (DynamicObject entry : bill.getDynamicObjectCollection(ENTRY_KEY)) {
            for (String field : fields) {
                // Values are keyed by the entry primary key, so each row is matched by id rather
                // than by position.
                fillBack.setEntryValue(entry.getPkValue(), field, entry.get(field));
            }
            if (PURINBILL.equals(formId)) {
                fillBack.setEntryValue(entry.getPkValue(), "intercostamt", entry.get("intercostamt"));
            }
        }
        return fillBack;
    }

    private static int precision(DynamicObject currency, String key) {
        return currency == null ? 2 : currency.getInt(key);
    }

    private static BigDecimal toLocal(BigDecimal value, BigDecimal exchangeRate, boolean indirect, int precision) {
        if (indirect) {
            // At an indirect rate of 0.5, 28 becomes 56.00. A zero indirect rate yields 0 instead
            // of dividing, and a zero direct rate yields 0 through the multiplication.
            return exchangeRate.signum() == 0 ? BigDecimal.ZERO
                    : value.divide(exchangeRate, precision, RoundingMode.HALF_UP);
        }
        return value.multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP);
    }
}
