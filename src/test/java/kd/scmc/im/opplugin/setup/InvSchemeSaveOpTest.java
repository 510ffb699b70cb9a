/*
 * Saves inventory schemes. IS-NEW1 is refused because its business type is already the default in
 * another scheme. IS-NEW2 saves with status A. IS-DUP repeats a business type and fails the save.
 */
package kd.scmc.im.opplugin.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Jobs;

class InvSchemeSaveOpTest {

    @Test
    void defaultTypeOfAnotherSchemeIsReportedOnceAndTheOtherBillSaves() {
        String out = Jobs.run("invscheme.json");
        assertEquals(1, Jobs.count(out, "IS-NEW1 Error: 库存事务“IS-NEW1”，关联业务类型“110Other in”，在库存事务“IS-501Standard other in”中已被设置为默认"));
        assertTrue(out.contains("stored #0 IS-NEW1: (not stored)"));
        assertEquals(0, Jobs.count(out, "message #1000"));
        // The (?s) flag lets . span line breaks, so the stored JSON can sit anywhere in the
        // output.
        assertTrue(out.matches("(?s).*stored #\\d+ IS-NEW2: \\{.*\"status\":\"A\".*"));
        // a repeated business type in one scheme stops the whole save
        assertTrue(out.contains("success: false - 关联业务类型维护重复，请检查。"));
        assertTrue(out.contains("stored #0 IS-DUP: (not stored)"));
    }
}
