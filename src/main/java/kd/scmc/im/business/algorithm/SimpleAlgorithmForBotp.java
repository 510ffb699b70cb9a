/*
 * Recalculates entry amounts of a bill's billentry collection in place from qty and price,
 * rounding HALF_UP to the amount and price precisions fixed once by the constructor. A caller
 * builds the object and then calls one of the two recalculation methods.
 */
package kd.scmc.im.business.algorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 不含税单据的金额重算：金额 = 数量 × 单价，精度取给定币别字段（缺省为本位币currency），无币别时为2位。
 */
public class SimpleAlgorithmForBotp {

    private static final int DEFAULT_PRECISION = 2;

    private final DynamicObject bill;

    private int amtPrecision = DEFAULT_PRECISION;

    private int pricePrecision = DEFAULT_PRECISION;

    public SimpleAlgorithmForBotp(DynamicObject bill) {
        this(bill, "currency");
    }

    public SimpleAlgorithmForBotp(DynamicObject bill, String currencyKey) {
        this.bill = bill;
        DynamicObject currency = bill.getDynamicObject(currencyKey);
        // With no currency object both precisions stay at 2.
        if (currency != null) {
            amtPrecision = currency.getInt("amtprecision");
            pricePrecision = currency.getInt("priceprecision");
        }
    }

    /**
     * 按数量和单价重算金额
     */
    public void reCalFields() {
        for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
            calAmount(entry);
        }
    }

    /**
     * 期初单据：只录了金额（无单价）的分录按金额倒算单价，其余按数量和单价重算金额
     */
    public void reCalInitFields() {
        for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
            BigDecimal qty = entry.getBigDecimal("qty");
            BigDecimal amount = entry.getBigDecimal("amount");
            // Example: price 0, amount 100, qty 3 gives amount 100.00 and price 33.33 at precision
            // 2. A zero qty goes to calAmount instead, so this division never sees a zero qty.
            if (entry.getBigDecimal("price").compareTo(BigDecimal.ZERO) == 0 && amount.compareTo(BigDecimal.ZERO) != 0
                    && qty.compareTo(BigDecimal.ZERO) != 0) {
                entry.set("amount", amount.setScale(amtPrecision, RoundingMode.HALF_UP));
                entry.set("price", amount.divide(qty, pricePrecision, RoundingMode.HALF_UP));
            } else {
                calAmount(entry);
            }
        }
    }

    private void calAmount(DynamicObject entry) {
        // Example: qty 3 × price 1.255 = 3.765, stored as 3.77 at precision 2.
        BigDecimal amount = entry.getBigDecimal("qty").multiply(entry.getBigDecimal("price"));
        entry.set("amount", amount.setScale(amtPrecision, RoundingMode.HALF_UP));
    }
}
