/*
 * Runs the purchase in-bill data file and checks two rules through the messages and the stored
 * bills: bill 42 gets a fatal error for its purchasing org and one for row 2's demand org, as
 * neither has an accounting org, while bill 41 gets no message.
 */
package kd.scmc.im.validator.inbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Jobs;

class PurInBillValidatorsTest {

    @Test
    void saveRefusesOrgsWithoutAnAccountingOrg() {
        String out = Jobs.run("purinbill.json");
        assertEquals(1, Jobs.count(out, "#42 PI-NOCOMPANY FatalError: 采购组织 Loose purchasing未找到核算组织"));
        assertEquals(1, Jobs.count(out, "#42 PI-NOCOMPANY FatalError: 第2行分录中的需求组织 Loose purchasing未找到核算组织"));
        assertEquals(0, Jobs.count(out, "message #41"));
    }

    @Test
    void submitRefusesZeroPricesOfNonGiftRowsUnlessTheOperationSaysSo() {
        String out = Jobs.run("purinbill.json");
        assertEquals(1, Jobs.count(out, "#43 PI-ZEROPRICE Error: 物料明细第2行单价需要大于零。"));
        // B is the status the pipeline's submit step sets.
        assertEquals("B", Jobs.stored("im_purinbill", 41).getString("billstatus"));
        // the last run passes ismoperate=true and submits it
        assertEquals("B", Jobs.stored("im_purinbill", 43).getString("billstatus"));
    }
}
