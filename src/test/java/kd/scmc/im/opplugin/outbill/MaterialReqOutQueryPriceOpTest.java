/*
 * Fetches cost prices for material requisition out-bills and converts them into each bill's
 * settlement currency, then checks the stored prices and amounts. Bill 901 is converted and
 * rounded. The bill with no settlement currency is refused and unchanged, as are the bill whose
 * amount would be too large and the bill with no exchange rate.
 */
package kd.scmc.im.opplugin.outbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scmc.im.Jobs;

class MaterialReqOutQueryPriceOpTest {

    @Test
    void costPricesAreConvertedAtTheRateInForceAndBillsWithoutCurrencyOrWithOversizeAmountsStayAsTheyWere() {
        String out = Jobs.run("queryprice.json");
        DynamicObjectCollection rows = Jobs.stored("im_materialreqoutbill", 901).getDynamicObjectCollection("billentry");
        // 5 USD at the rate in force on 2026-03-10 (7.1), 10 of them
        assertEquals(0, new BigDecimal("35.5").compareTo(rows.get(0).getBigDecimal("price")));
        assertEquals(0, new BigDecimal("355.00").compareTo(rows.get(0).getBigDecimal("amount")));
        // already in CNY; 3 x 2.345 rounded to the currency's 2 places
        assertEquals(0, new BigDecimal("7.04").compareTo(rows.get(1).getBigDecimal("amount")));
        // no cost price: kept
        assertEquals(0, new BigDecimal("1.5").compareTo(rows.get(2).getBigDecimal("price")));
        assertEquals(1, Jobs.count(out, "message #902 MRO-2 Error: “结算币”为空，不能取成本价。"));
        assertEquals(0, Jobs.stored("im_materialreqoutbill", 902).getDynamicObjectCollection("billentry").get(0)
                .getBigDecimal("price").signum());
        // An amount above the field's maximum fails the whole operation, and bill 903's price
        // stays zero.
        assertTrue(out.contains("success: false - 金额3550000000000000.0超出最大值"));
        assertEquals(0, Jobs.stored("im_materialreqoutbill", 903).getDynamicObjectCollection("billentry").get(0)
                .getBigDecimal("price").signum());
    }

    @Test
    void aCostPriceWithNoRateToTheSettlementCurrencyIsRefusedAndTheBillKeepsItsPrice() {
        String out = Jobs.run("queryprice.json");
        // 5 USD on a EUR bill, and no USD-EUR rate
        assertTrue(out.contains("success: false - 单据“MRO-4”第1行：成本价币别到结算币别没有汇率，无法换算。"));
        assertEquals(0, Jobs.stored("im_materialreqoutbill", 904).getDynamicObjectCollection("billentry").get(0)
                .getBigDecimal("price").signum());
    }
}
