package kd.scmc.im.opplugin.count;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.Jobs;

class InvCountSchemeAuditOpTest {

    @Test
    void countBillsAreGeneratedAtOnceOrLeftToASession() {
        String out = Jobs.run("invcountscheme.json");
        // before the count bill code rule exists the audit is refused
        assertTrue(out.contains("success: false - 请开启盘点表的编码规则。"));
        // parameter off: one asynchronous session for CS-1, no count bill
        assertEquals(1, Jobs.count(out, "call session im_invcountsche_audit [scmc.im.InvCountSchemeAuditService {id=801}]"
                + " businessType=im_invcountsche_audit businessInfo=[801] async=true"));
        // parameter on: CS-2 counts by lot, one bill per warehouse, zero balances left out
        List<DynamicObject> bills = Store.get().all("im_invcountbill");
        assertEquals(2, bills.size());
        assertEquals("CS-2-1", bills.get(0).getString("billno"));
        assertEquals("CS-2", bills.get(0).getString("schemenumber"));
        assertEquals(1, bills.get(0).getDynamicObjectCollection("billentry").size());
        DynamicObject entry = bills.get(0).getDynamicObjectCollection("billentry").get(0);
        assertEquals("L1", entry.getString("lotnum"));
        assertEquals(0, entry.getBigDecimal("baseaccountqty").compareTo(new java.math.BigDecimal(8)));
        assertEquals(32L, bills.get(1).getDynamicObjectCollection("billentry").get(0).getLong("warehouse_id"));
        assertEquals("B", Jobs.stored("im_invcountscheme", 802).getString("gencountstatus"));
        // CS-3 selects no balance, so its audit fails
        assertTrue(out.contains("success: false - 盘点方案“CS-3”没有需要盘点的即时库存，无法生成盘点表。"));
        assertEquals("B", Jobs.stored("im_invcountscheme", 803).getString("billstatus"));
    }
}
