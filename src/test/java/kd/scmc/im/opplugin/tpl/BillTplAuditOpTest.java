package kd.scmc.im.opplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Jobs;

class BillTplAuditOpTest {

    @Test
    void stockUpdatingBillsMoveTheBalanceAndOnlyRealSerialBillsGetTheSerialNumberSession() {
        String out = Jobs.run("billtplaudit.json");
        String[] runs = out.split("== ");
        // the bill booked before its business date is refused by the template plug-in's close-date check
        assertEquals(1, Jobs.count(runs[1], "message #504 OS-504 Error: 审核单据“OS-504”，当前计算后记账日期“2026-03-09”小于业务日期“2026-03-10”"));
        assertEquals("B", Jobs.stored("im_ospurinbill", 504).getString("billstatus"));
        // in: oil 10 + 5 on the existing row; pump 2 + 1 (the virtual bill too) on a new row; the
        // opening bill's scheme updates nothing
        assertTrue(runs[1].contains("\"baseqty\":\"15\""));
        assertTrue(runs[1].contains("\"material\":\"bd_material:1 M-PUMP\",\"warehouse\":\"bd_warehouse:201 WH1\",\"ownertype\":\"bos_org\","
                + "\"owner\":\"bos_org:100 ORG-1\",\"keepertype\":\"bos_org\",\"keeper\":\"bos_org:100 ORG-1\",\"invstatus\":\"bd_invstatus:1 110\","
                + "\"unit\":\"bd_measureunits:5 pcs\",\"baseunit\":\"bd_measureunits:5 pcs\",\"qty\":\"3\""));
        assertEquals(2, Jobs.count(runs[1], "record im_inv_realbalance"));
        assertEquals(1, Jobs.count(runs[1], "call event im_ospurinbill.audit [501, 502, 503]"));
        assertEquals(1, Jobs.count(runs[1], "call session scm_bill_audit [scmc.sbs.SerialNumberAuditECService.callSnService "
                + "{billtype=im_ospurinbill, operate=audit, billIds=[501]}] businessType=snService businessInfo=[im_ospurinbill#501] async=false"));
        assertEquals("C", Jobs.stored("im_ospurinbill", 503).getString("billstatus"));
        // out: the out-side owner, keeper and status find the same row, 15 - 4
        assertTrue(runs[2].contains("\"baseqty\":\"11\""));
        assertEquals(0, Jobs.count(runs[2], "call session"));
    }

    @Test
    void aConversionBillTakesItsRowsOutAndPutsItsAfterRowsIn() {
        String adjust = Jobs.run("billtplaudit.json").split("== ")[3];
        // oil 11 - 2 before the conversion, pump 3 + 1 after it; the serial after-row counts
        assertTrue(adjust.contains("\"material\":\"bd_material:2 M-OIL\",\"keepertype\":\"bos_org\",\"ownertype\":\"bos_org\","
                + "\"lotnumber\":\"\",\"qty\":\"9\""));
        assertTrue(adjust.contains("\"unit\":\"bd_measureunits:5 pcs\",\"baseunit\":\"bd_measureunits:5 pcs\",\"qty\":\"4\""));
        assertEquals(1, Jobs.count(adjust, "billIds=[571]"));
    }

    @Test
    void anAssemblyBillPutsItsRowsInAndTakesItsPartsOut() {
        String assemb = Jobs.run("billtplaudit.json").split("== ")[4];
        // pump 4 + 1 assembled, oil 9 - 2 put into it; ASM-582 is booked before its business date
        assertTrue(assemb.contains("\"material\":\"bd_material:2 M-OIL\",\"keepertype\":\"bos_org\",\"ownertype\":\"bos_org\","
                + "\"lotnumber\":\"\",\"qty\":\"7\""));
        assertTrue(assemb.contains("\"unit\":\"bd_measureunits:5 pcs\",\"baseunit\":\"bd_measureunits:5 pcs\",\"qty\":\"5\""));
        assertEquals("B", Jobs.stored("im_assembbill", 582).getString("billstatus"));
    }
}
