/*
 * Runs the sales-out import scenario once and checks both its log and the stored bills. A
 * salesperson outside the chosen group is reported against row 2, and two bills are saved. The
 * first saved bill carries the operator group, the row contact, the product line and a zero
 * remaining-return quantity, and a later bill keeps no contact because its phone matched none.
 */
package kd.scmc.im.opplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.Jobs;

class SalOutBillImportOpTest {

    @Test
    void contactsAndOperatorGroupsAreBoundAndAnOperatorOutsideItsGroupIsRefused() {
        String out = Jobs.run("saloutimport.json");
        assertTrue(out.contains("log row 2: 销售员“OP1”不属于销售组“G2”。"));
        assertTrue(out.contains("== import im_saloutbill save (2 bills)"));
        DynamicObject so1 = Jobs.stored("im_saloutbill", 1000001L);
        assertEquals(31L, so1.getLong("bizoperatorgroup"));
        DynamicObject row1 = so1.getDynamicObjectCollection("billentry").get(0);
        assertEquals(21L, row1.getLong("reclinkman"));
        assertEquals(51L, row1.getLong("productline"));
        assertEquals(0, row1.getBigDecimal("remainreturnqty").signum());
        // Only the first row of bill 1000001 gets a product line; the second row's stays null.
        assertNull(so1.getDynamicObjectCollection("billentry").get(1).get("productline"));
        // an unmatched contact phone is dropped and the bill still imports
        DynamicObject so3 = Jobs.stored("im_saloutbill", 1000004L);
        assertNull(so3.getDynamicObjectCollection("billentry").get(0).get("reclinkman"));
    }
}
