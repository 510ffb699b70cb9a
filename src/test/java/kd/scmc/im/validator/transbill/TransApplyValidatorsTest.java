/*
 * Runs the transfer-application data file and checks save refusals by bill: the same warehouses
 * and owners on row 1 (92), the same orgs on row 2 (93), lot and shelf-life values on a material
 * without those controls (94) and VMI rules (95), while bill 91 passes.
 */
package kd.scmc.im.validator.transbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Jobs;

class TransApplyValidatorsTest {

    @Test
    void sameWarehouseAndOwnerOnBothSidesIsRefused() {
        String out = Jobs.run("transapply.json");
        assertEquals(1, Jobs.count(out, "#92 TA-SAMEPLACE Error: 分录行[1]的调出仓库与调入仓库、调出货主与调入货主均相同"));
        assertEquals(0, Jobs.count(out, "message #91"));
    }

    @Test
    void saveChecksOrgsLotsShelfLifeDatesAndVmiOwners() {
        String out = Jobs.run("transapply.json");
        assertEquals(1, Jobs.count(out, "#93 TA-SAMEORG Error: 分录行[2]的调出组织与调入组织相同"));
        assertEquals(1, Jobs.count(out, "#94 TA-LOTDATE Error: 第1行物料未开启批号管理，批号不允许有值。"));
        assertEquals(1, Jobs.count(out, "#94 TA-LOTDATE Error: 第1行物料未开启保质期管理"));
        // Bill 95 gets two VMI messages, counted by their common prefix.
        assertEquals(2, Jobs.count(out, "#95 TA-VMI Error: VMI业务类型仅能"));
        // the lot number of a lot material is trimmed, full-width spaces included
        assertTrue(out.matches("(?s).*stored #91 TA-GOOD: .*\"lotnumber\":\"L1\".*"));
    }
}
