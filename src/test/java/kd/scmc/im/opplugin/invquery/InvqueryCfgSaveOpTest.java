/*
 * Saves two inventory-query configurations from one scenario file. Configuration 301 saves with no
 * messages, while 302 collects nine errors, three of which are matched by their full text.
 */
package kd.scmc.im.opplugin.invquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.im.Jobs;

class InvqueryCfgSaveOpTest {

    @Test
    void faultyConfigurationIsReportedAndTheGoodOneSaves() {
        String out = Jobs.run("invquerycfg.json");
        assertEquals(0, Jobs.count(out, "message #301"));
        // The count of nine covers every error for 302, so adding or losing a check changes it.
        assertEquals(9, Jobs.count(out, "message #302 CFG-BAD Error"));
        assertTrue(out.contains("#302 CFG-BAD Error: “需求类型字段标识”在单据中不存在，请检查配置。"));
        assertTrue(out.contains("#302 CFG-BAD Error: 第2行，不允许同时设置为“查询条件”与“优先出库”。"));
        assertTrue(out.contains("#302 CFG-BAD Error: 库存单位数量字段映射有且只能设置‘可用量、库存量’其中1个。"));
    }
}
