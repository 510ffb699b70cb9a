/*
 * Tells whether a material's inventory info has shelf-life management enabled, treating a null
 * material as not enabled.
 */
package kd.scmc.im.business.helper.impt;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 导入单据的物料校验
 */
public class ImptValidateHelper {

    /**
     * 物料（库存信息）是否启用保质期管理
     */
    public static boolean isEnableShelflifeMgr(DynamicObject material) {
        return material != null && material.getBoolean("enableshelflifemgr");
    }
}
