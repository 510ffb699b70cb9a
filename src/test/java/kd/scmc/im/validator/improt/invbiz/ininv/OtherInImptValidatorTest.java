/*
 * Runs the other in-bill import scenario. OI-2 gets one error each for department, auxiliary
 * property, zero quantities and material scope, and is not stored. OI-1 is stored with billcretype
 * 1. OI-3, which has no org, still has its rows checked, and conversion bill AS-1 is stored.
 */
package kd.scmc.im.validator.improt.invbiz.ininv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Jobs;

class OtherInImptValidatorTest {

    @Test
    void importedOtherInBillIsCheckedForDepartmentQuantityAuxiliaryPropertiesAndMaterialScope() {
        String out = Jobs.run("otherinimport.json");
        assertTrue(out.contains("OI-2 Error: 部门“Other dept”不属于组织“Org one”。"));
        assertTrue(out.contains("OI-2 Error: 物料“M01”没有辅助属性“f0002”。"));
        assertTrue(out.contains("OI-2 Error: 数量和辅助数量不能同时为0。"));
        assertTrue(out.contains("OI-2 Error: 物料“M02”不在库存组织“Org one”的可用范围内。"));
        assertEquals(0, Jobs.count(out, "OI-1 Error"));
        assertTrue(out.contains("stored #0 OI-2: (not stored)"));
        assertTrue(out.matches("(?s).*stored #\\d+ OI-1: \\{.*\"billcretype\":\"1\".*"));
    }

    @Test
    void importedOtherInBillWithoutOrgStillHasItsRowsChecked() {
        assertTrue(Jobs.run("otherinimport.json").contains("OI-3 Error: 数量和辅助数量不能同时为0。"));
    }

    @Test
    void importedConversionBillWhoseRowHasNoSubMaterialIsValidatedAndSaved() {
        String out = Jobs.run("otherinimport.json");
        // The id must be non-zero, since a bill that is not stored prints as #0.
        assertTrue(out.matches("(?s).*stored #[1-9]\\d* AS-1: \\{.*"));
    }
}
