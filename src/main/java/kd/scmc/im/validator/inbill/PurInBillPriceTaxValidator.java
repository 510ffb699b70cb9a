/*
 * Checks purchase inbound bills against two rules. When the inter-system call configuration KC0001
 * exists and is enabled, the header quotation must be "0" or "1". For each entry with a taxpayer
 * type, intercostamt must equal curamountandtax minus curdeductibleamt, rounded to the currency's
 * amount precision. The configuration is queried once per validate call and shared by every bill
 * in the batch.
 */
package kd.scmc.im.validator.inbill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PurInBillPriceTaxValidator extends AbstractValidator {

    @Override
    public void validate() {

        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // This single exists query decides the quotation check for the whole batch.
        boolean isOpenCalParam = QueryServiceHelper.exists(
                "sbs_intersystemcallconf",
                new QFilter[]{new QFilter("number", "=", "KC0001"),
                        new QFilter("enable", "=", Boolean.TRUE)});

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            checkPriceTax(extendedDataEntity, isOpenCalParam);
        }

    }

    private void checkPriceTax(ExtendedDataEntity extendedDataEntity, boolean isOpenCalParam) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        // Two decimals apply when the bill has no currency.
        int amountPrecision = 2;
        DynamicObject currency = dataEntity.getDynamicObject("currency");
        if (currency != null) {
            amountPrecision = currency.getInt("amtprecision");
        }
        String billNo = dataEntity.getString("billno");
        String quotation = dataEntity.getString("quotation");
        // A null quotation is never checked, and with the configuration off any value passes.
        if (quotation != null && isOpenCalParam && (!"0".equals(quotation)) && (!"1".equals(quotation))) {
            String tipMsg = ResManager.loadKDString("“换算方式”值不存在，请检查。",
                    "IM-E-432888", "scmc-im-opplugin", new Object[0]);
            addErrorMessage(extendedDataEntity, tipMsg);
        }

        DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("billentry");
        for (DynamicObject entry : entrys) {
            int seq = entry.getInt("seq");
            String taxPayer = entry.getString("taxpayertype");
            // Entries with a blank taxpayer type are skipped entirely.
            if (StringUtils.isNotBlank(taxPayer)) {
                BigDecimal curAmountAndTax = entry.getBigDecimal("curamountandtax");
                BigDecimal curDeductibleAmt = entry.getBigDecimal("curdeductibleamt");
                BigDecimal interCostAmt = entry.getBigDecimal("intercostamt");
                // Rounds HALF_UP at the amount precision. For example, 113.456 minus 13.00 at
                // precision 2 gives 100.46.
                BigDecimal calInterCostAmt = curAmountAndTax.subtract(curDeductibleAmt).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);

                // compareTo ignores scale, so a stored 100.460 still matches 100.46.
                if (interCostAmt.compareTo(calInterCostAmt) != 0) {
                    String tipMsg = ResManager.loadKDString(
                            "单据“%1$s”分录第%2$s行，“计成本金额”不等于 “价税合计(本位币) -可抵扣税额”，请检查数据。",
                            "PurInBillPriceTaxValidator_0", "scmc-im-opplugin", new Object[0]);
                    // The message names the bill number and the entry's seq value. Each
                    // mismatching entry raises its own error.
                    addErrorMessage(extendedDataEntity, String.format(tipMsg, billNo, seq));
                }
            }
        }

    }

}
