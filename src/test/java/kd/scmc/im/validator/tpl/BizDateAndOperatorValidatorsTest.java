/*
 * Runs the business-date and operator data file: bills 52 and 53 get fatal errors for business
 * dates beyond the periods allowed for late and early entry, bill 54 is refused for an isolated
 * org without a keeper, bill 55 is a direct transfer without an out org, and bill 51 passes.
 */
package kd.scmc.im.validator.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Jobs;

class BizDateAndOperatorValidatorsTest {

    @Test
    void businessDatesBeyondTheOrgsAllowedDaysAreRefused() {
        String out = Jobs.run("bizdate-operator.json");
        assertEquals(1, Jobs.count(out, "#52 OO-LATE FatalError: 业务日期超出允许事后补录期限，请到系统参数中修改相关设置。"));
        assertEquals(1, Jobs.count(out, "#53 OO-AHEAD FatalError: 业务日期超出允许提前录单期限，请到系统参数中修改相关设置。"));
        assertEquals(0, Jobs.count(out, "message #51"));
        assertEquals("B", Jobs.stored("im_otheroutbill", 51).getString("billstatus"));
    }

    @Test
    void isolatedOrgsNeedAKeeper() {
        String out = Jobs.run("bizdate-operator.json");
        assertEquals(1, Jobs.count(out, "#54 OO-NOKEEPER Error: 当前库存组织已启用业务组数据隔离，请选择库管员后再进行提交。"));
        // Counting without a bill label shows that the isolation error appears only once in the
        // whole output, so only bill 54 gets it.
        assertEquals(1, Jobs.count(out, "Error: 当前库存组织已启用业务组数据隔离"));
    }

    @Test
    void directTransferWithoutOutOrgIsAskedForTheOrg() {
        String out = Jobs.run("bizdate-operator.json");
        assertEquals(1, Jobs.count(out, "#55 TD-NOOUTORG Error: 请填写组织"));
    }
}
