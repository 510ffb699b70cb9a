package kd.scmc.im.opplugin.transbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.Jobs;

class TransOutBillSaveOpTest {

    @Test
    void custodyRowsTakeTheInOwnerFromTheOutSide() {
        Jobs.run("transoutsave.json");
        DynamicObject to1 = Jobs.stored("im_transoutbill", 801);
        DynamicObject custody = to1.getDynamicObjectCollection("billentry").get(0);
        assertEquals("bd_customer", custody.getString("ownertype"));
        assertEquals(301L, custody.getLong("owner.id"));
        // the org's own stock keeps the in owner it has
        DynamicObject own = to1.getDynamicObjectCollection("billentry").get(1);
        assertEquals(102L, own.getLong("owner.id"));
        // a custody row with the in org as its owner is put right
        DynamicObject to2Row = Jobs.stored("im_transoutbill", 802).getDynamicObjectCollection("billentry").get(0);
        assertEquals("bd_customer", to2Row.getString("ownertype"));
        assertEquals(301L, to2Row.getLong("owner.id"));
    }
}
