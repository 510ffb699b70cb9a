/*
 * Runs the purchase in-bill import scenario and reads the stored bills back. The first bill gets
 * its invoice business type from the service called with 131, an invoice supplier on its row and
 * amounts worked out from price and quantity. Its gift row gets a zero amount with tax. The second
 * bill, of farm products, gets the default invoice type and the material's deductible rate.
 * Further tests check the imported auxiliary value and the error for an initial sales-out row.
 */
package kd.scmc.im.validator.improt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.Jobs;

class BillTplImportHandleTest {

    @Test
    void importedPurchaseInBillsGetSupplierDefaultsTaxesAmountsAndDeductibleRates() {
        String out = Jobs.run("purinimporthandle.json");
        assertTrue(out.contains("call service mpscmm.msbd.CommonHelperService.getInvoiceBizType[131, im]"));
        DynamicObject pi1 = Jobs.stored("im_purinbill", 201L);
        assertEquals(141L, pi1.getLong("invoicebiztype"));
        DynamicObject row = pi1.getDynamicObjectCollection("billentry").get(0);
        assertEquals(11L, row.getLong("invoicesupplier"));
        // With price 10 and amount 20, the quantity is 2; a rate of 13 percent gives tax 2.6 and
        // 22.6 with tax.
        assertEquals("10 20 2.6 22.6 13", String.join(" ", plain(row, "price"), plain(row, "amount"),
                plain(row, "taxamount"), plain(row, "amountandtax"), plain(row, "deductiblerate")));
        DynamicObject gift = pi1.getDynamicObjectCollection("billentry").get(1);
        assertEquals("DISRATE", gift.getString("discounttype"));
        assertEquals(0, gift.getBigDecimal("amountandtax").signum());
        // farm products bill: entered amount, the material's deductible rate, the default invoice type
        DynamicObject pi2 = Jobs.stored("im_purinbill", 202L);
        assertEquals(1533341968170710016L, pi2.getLong("invoicebiztype"));
        DynamicObject farmRow = pi2.getDynamicObjectCollection("billentry").get(0);
        assertEquals("25 9 4", String.join(" ", plain(farmRow, "price"), plain(farmRow, "deductiblerate"),
                plain(farmRow, "remainreturnqty")));
        assertEquals("NULL", pi2.getDynamicObjectCollection("billentry").get(1).getString("discounttype"));
    }

    @Test
    void importedAuxiliaryValueKeepsEveryAuxiliaryPropertyAndDropsKeysOfNone() {
        Jobs.run("purinimporthandle.json");
        DynamicObject rice = Jobs.stored("im_purinbill", 202L).getDynamicObjectCollection("billentry").get(0);
        assertEquals(JSON.parseObject("{\"f0001\":\"A\",\"f0002\":\"North\"}"),
                JSON.parseObject(rice.getDynamicObject("auxpty").getString("value")));
    }

    @Test
    void anInitialSalesOutRowWithZeroQuantityAndEnteredMaterialCostIsAnError() {
        String out = Jobs.run("purinimporthandle.json");
        assertTrue(out.contains("success: false - 数量为0时不能按材料成本计算单位材料成本，请修改。"));
    }

    private static String plain(DynamicObject row, String key) {
        // Trailing zeros are stripped and plain notation is forced, so 20.00 reads as 20 and no
        // exponent form appears.
        return row.getBigDecimal(key).stripTrailingZeros().toPlainString();
    }
}
