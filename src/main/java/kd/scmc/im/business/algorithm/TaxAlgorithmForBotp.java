/*
 * Recalculates a bill's billentry tax fields in place, with isTax and the amount and price
 * precisions read once from the bill and its settlement currency in the constructor. Each public
 * method loops over the entries and starts from a different field: the unit price or tax-inclusive
 * unit price, the pre-tax amount, or the tax-inclusive total. All three finish through
 * setAmountsByAmount or setAmountsByAmountAndTax, which keep taxamount equal to amountandtax minus
 * amount. The last two methods then re-derive both unit prices from the new amounts through
 * setPricesByAmounts.
 */
package kd.scmc.im.business.algorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.consts.Constants;
import kd.scmc.im.enums.DiscountTypeEnum;

/**
 * 含税单据的金额重算：按分录的数量、单价（或金额）、税率、折扣，重算单价、含税单价、金额、税额、价税合计。
 * 精度取结算币别，无币别时为2位。
 */
public class TaxAlgorithmForBotp {

    private static final int DEFAULT_PRECISION = 2;

    private final DynamicObject bill;

    private final boolean isTax;

    private int amtPrecision = DEFAULT_PRECISION;

    private int pricePrecision = DEFAULT_PRECISION;

    public TaxAlgorithmForBotp(DynamicObject bill) {
        this.bill = bill;
        this.isTax = bill.getBoolean("istax");
        DynamicObject currency = bill.getDynamicObject("settlecurrency");
        if (currency != null) {
            amtPrecision = currency.getInt("amtprecision");
            pricePrecision = currency.getInt("priceprecision");
        }
    }

    /**
     * 按数量和单价重算：含税时以含税单价为准，否则以单价为准
     */
    public void reCalFields() {
        for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
            BigDecimal qty = entry.getBigDecimal("qty");
            BigDecimal rate = taxRate(entry);
            BigDecimal price;
            BigDecimal priceAndTax;
            if (isTax) {
                priceAndTax = entry.getBigDecimal("priceandtax");
                // Example: priceandtax 113 with taxrate 13 gives rate 1.13 and price 100.00 at
                // precision 2.
                price = priceAndTax.divide(rate, pricePrecision, RoundingMode.HALF_UP);
            } else {
                price = entry.getBigDecimal("price");
                // Example: price 100 at rate 1.13 gives priceandtax 113.00.
                priceAndTax = price.multiply(rate).setScale(pricePrecision, RoundingMode.HALF_UP);
            }
            entry.set("price", price);
            entry.set("priceandtax", priceAndTax);
            // Gross is taken on the price that leads the bill, so the discount and net below are
            // tax-inclusive when isTax and pre-tax otherwise.
            BigDecimal gross = qty.multiply(isTax ? priceAndTax : price);
            BigDecimal discount = BigDecimal.ZERO;
            if (DiscountTypeEnum.DISRATE.getValue().equals(entry.getString("discounttype"))) {
                // discountrate is a percentage: gross 200 with rate 5 gives discount 10. Any other
                // discount type leaves the discount at zero.
                discount = gross.multiply(entry.getBigDecimal("discountrate")).divide(Constants.ONE_HUNDRED);
            }
            discount = discount.setScale(amtPrecision, RoundingMode.HALF_UP);
            entry.set("discountamount", discount);
            // Gross is rounded before the rounded discount is subtracted, so net carries exactly
            // amtPrecision decimals.
            BigDecimal net = gross.setScale(amtPrecision, RoundingMode.HALF_UP).subtract(discount);
            if (isTax) {
                setAmountsByAmountAndTax(entry, net, rate);
            } else {
                setAmountsByAmount(entry, net, rate);
            }
        }
    }

    /**
     * 按金额（不含税）重算税额、价税合计及单价
     */
    public void reCalByAmount() {
        for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
            // The stored amount is rounded first and then drives taxamount and amountandtax; the
            // prices follow from these new amounts.
            setAmountsByAmount(entry, entry.getBigDecimal("amount").setScale(amtPrecision, RoundingMode.HALF_UP),
                    taxRate(entry));
            setPricesByAmounts(entry);
        }
    }

    /**
     * 按价税合计重算金额、税额及单价
     */
    public void reCalByAmountAndTax() {
        for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
            setAmountsByAmountAndTax(entry,
                    entry.getBigDecimal("amountandtax").setScale(amtPrecision, RoundingMode.HALF_UP), taxRate(entry));
            setPricesByAmounts(entry);
        }
    }

    /**
     * 1 + 税率%
     */
    private BigDecimal taxRate(DynamicObject entry) {
        // Example: taxrate 13 gives 1.13; taxrate 0 gives 1, so amount and amountandtax come out
        // equal.
        return BigDecimal.ONE.add(entry.getBigDecimal("taxrate").divide(Constants.ONE_HUNDRED));
    }

    private void setAmountsByAmount(DynamicObject entry, BigDecimal amount, BigDecimal rate) {
        // Example: amount 100.00 at rate 1.13 gives amountandtax 113.00 and taxamount 13.00. The
        // tax is taken as a difference, so the three fields always add up after rounding.
        BigDecimal amountAndTax = amount.multiply(rate).setScale(amtPrecision, RoundingMode.HALF_UP);
        entry.set("amount", amount);
        entry.set("taxamount", amountAndTax.subtract(amount));
        entry.set("amountandtax", amountAndTax);
    }

    private void setAmountsByAmountAndTax(DynamicObject entry, BigDecimal amountAndTax, BigDecimal rate) {
        // Example: amountandtax 113.00 at rate 1.13 gives amount 100.00 and taxamount 13.00.
        BigDecimal amount = amountAndTax.divide(rate, amtPrecision, RoundingMode.HALF_UP);
        entry.set("amount", amount);
        entry.set("taxamount", amountAndTax.subtract(amount));
        entry.set("amountandtax", amountAndTax);
    }

    private void setPricesByAmounts(DynamicObject entry) {
        BigDecimal qty = entry.getBigDecimal("qty");
        // With zero qty the existing prices are left unchanged instead of dividing by zero.
        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        entry.set("price", entry.getBigDecimal("amount").divide(qty, pricePrecision, RoundingMode.HALF_UP));
        entry.set("priceandtax", entry.getBigDecimal("amountandtax").divide(qty, pricePrecision, RoundingMode.HALF_UP));
    }
}
