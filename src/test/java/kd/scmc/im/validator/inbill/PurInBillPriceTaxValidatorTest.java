/*
 * Runs the purchase in-bill price and tax data file once and expects bill PI-1502 to get exactly
 * one error for a conversion-method value that does not exist and one for row 2's cost amount.
 */
package kd.scmc.im.validator.inbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Jobs;

class PurInBillPriceTaxValidatorTest {

    @Test
    void unknownQuotationAndWrongCostAmountAreReported() {
        String out = Jobs.run("purin-pricetax.json");
        assertEquals(1, Jobs.count(out, "PI-1502 Error: “换算方式”值不存在，请检查。"));
        assertEquals(1, Jobs.count(out, "PI-1502 Error: 单据“PI-1502”分录第2行，“计成本金额”不等于"));
        // 113.456 - 13 rounds to 100.46; a row without a taxpayer type is not checked
        assertEquals(0, Jobs.count(out, "message #1501"));
    }
}
