/*
 * Writes tax records back onto purchase in-bill rows and checks the recalculated amounts. A row
 * with one record takes its rate, its tax and the amounts derived from them. A row with records at
 * two rates gets their summed tax and no rate. A record naming a row the bill lacks changes
 * nothing.
 */
package kd.scmc.im.opplugin.taxc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.Jobs;

class ImTradingTaxFillBackOpTest {

    @Test
    void taxRecordsAreWrittenBackWithRecalculatedAmountsAndRecordsOfOtherRowsAreIgnored() {
        Jobs.run("taxfillback.json");
        DynamicObject one = Jobs.stored("im_purinbill", 1101).getDynamicObjectCollection("billentry").get(0);
        assertAmount("18", one, "taxamount");
        assertAmount("9", one, "taxrate");
        assertEquals(9L, one.getLong("taxrateid"));
        // 1526 is 1400 + 126, the cost amount plus the deductible tax, and 126 is 9% of 1400.
        assertAmount("1526", one, "curamountandtax");
        assertAmount("9", one, "deductiblerate");
        assertAmount("126", one, "curdeductibleamt");
        assertAmount("1400", one, "intercostamt");
        // two records at different rates: the tax is their sum and the row keeps no rate
        DynamicObject mixed = Jobs.stored("im_purinbill", 1101).getDynamicObjectCollection("billentry").get(1);
        assertAmount("48.6", mixed, "amountandtax");
        assertAmount("340.2", mixed, "intercostamt");
        assertAmount("0", mixed, "curdeductibleamt");
        assertNull(mixed.get("taxrate"));
        assertNull(mixed.get("taxrateid"));
        // PI-2's only record names a row the bill does not have
        DynamicObject untouched = Jobs.stored("im_purinbill", 1102).getDynamicObjectCollection("billentry").get(0);
        assertAmount("13", untouched, "taxamount");
        assertAmount("113", untouched, "amountandtax");
    }

    /**
     * compareTo ignores scale, so "18" matches 18.00, and the field name serves as the failure
     * message.
     */
    private static void assertAmount(String expected, DynamicObject row, String field) {
        assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)), field);
    }
}
