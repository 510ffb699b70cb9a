/*
 * Runs the material-requisition scenario and checks two results. A row whose line type is not
 * linked to the bill's business type is refused. Bill 91 gets no message and reaches status B.
 */
package kd.scmc.im.validator.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Jobs;

class ServiceAttributeValidatorTest {

    @Test
    void lineTypesOutsideTheBusinessTypeAreRefused() {
        String out = Jobs.run("serviceattribute.json");
        assertEquals(1, Jobs.count(out, "#92 MR-BAD Error: 第2行的行类型‘020Expense”不是业务类型“310Production use”的关联行类型"));
        assertEquals(0, Jobs.count(out, "message #91"));
        assertEquals("B", Jobs.stored("im_materialreqbill", 91).getString("billstatus"));
    }
}
