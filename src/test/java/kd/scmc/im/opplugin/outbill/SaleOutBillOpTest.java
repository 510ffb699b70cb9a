/*
 * Runs audit and unaudit on sales out-bills from one scenario. Audit fills empty in-warehouses,
 * updates reservation records and tells credit control about closed rows. Unaudit reverses
 * receivable verification, deletes delivery records and clears confirmed quantities. It fails on a
 * bill whose delivery is signed.
 */
package kd.scmc.im.opplugin.outbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scmc.im.Jobs;

class SaleOutBillOpTest {

    @Test
    void auditFillsEmptyInWarehousesReleasesClosedOrderRowsAndNotifiesCredit() {
        String out = Jobs.run("saleout.json");
        DynamicObjectCollection rows = Jobs.stored("im_saloutbill", 5).getDynamicObjectCollection("billentry");
        // Each row gets its own in-warehouse, 31 and 32, where the field was empty.
        assertEquals(31L, rows.get(0).getLong("inwarehouse_id"));
        assertEquals(32L, rows.get(1).getLong("inwarehouse_id"));
        // Audit moves reservation record 1 to status B.
        assertEquals("B", Jobs.stored("mps_reserverecord", 1).getString("status"));
        // SO-LOG has no scheme: no reservation work, but credit control hears of it
        assertTrue(out.contains("scmc.ccm.CcmAutoCloseReturnSrcECService {billIds=[5, 6, 7], entryIds=[51, 52, 61, 71], "
                + "operateKey=rowclose, otherParam={}}] businessType=CcmAutoCloseReturnSrcECService"));
    }

    @Test
    void unauditReversesVerificationDeletesDeliveryRecordsAndShowsWhyItFails() {
        String out = Jobs.run("saleout.json");
        assertNull(Jobs.stored("ar_verifyrecord", 1));
        assertNull(Jobs.stored("bbc_deliveryrecord", 1));
        // Unaudit clears the confirmed quantity on bill 5's first row to zero.
        assertEquals("0", Jobs.stored("im_saloutbill", 5).getDynamicObjectCollection("billentry").get(0)
                .getString("joincfmqty"));
        // the logistics bill SO-LOG is not sent to receivables, and its signed delivery stops it
        assertEquals(1, Jobs.count(out, "call service fi.ar.arautoverify.unAutoVerify[[null], true]"));
        assertNotNull(Jobs.stored("ar_verifyrecord", 2));
        // The failure message gives the signed-delivery reason followed by the bill number in
        // brackets.
        assertTrue(out.contains("success: false - 反审核失败，原因：发货记录已签收。[SO-LOG]"));
        // the failed unaudit is rolled back: SO-LOG stays audited
        assertEquals("C", Jobs.stored("im_saloutbill", 7).getString("billstatus"));
    }
}
