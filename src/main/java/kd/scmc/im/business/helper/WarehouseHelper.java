/*
 * Reads im_warehousesetup records. isFinishInit loads the setups for one org and warehouse and
 * returns true once any of them has an initstatus other than A. getAllUnInitWarehouse loads the
 * setups of each org's warehouses and returns all of them keyed by setup id, whatever their
 * initstatus, so callers check initstatus themselves.
 */
package kd.scmc.im.business.helper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 仓库设置（im_warehousesetup）帮助类
 */
public class WarehouseHelper {

    /** 仓库设置实体 */
    private static final String WAREHOUSE_SETUP = "im_warehousesetup";

    /** 初始化状态：未结束初始化 */
    private static final String INIT_STATUS_UNFINISHED = "A";

    private WarehouseHelper() {
    }

    /**
     * 组织的仓库是否已结束初始化
     *
     * @param orgId       库存组织id
     * @param warehouseId 仓库id
     * @return 有仓库设置且初始化状态不是未结束时为true
     */
    public static boolean isFinishInit(Long orgId, Long warehouseId) {
        DynamicObject[] setups = BusinessDataServiceHelper.load(WAREHOUSE_SETUP, "org,warehouse,initstatus",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("warehouse", "=", warehouseId)});
        for (DynamicObject setup : setups) {
            // Status B gives true and only A gives false; a null status also gives true, since it
            // does not equal A. No setup at all gives false.
            if (!INIT_STATUS_UNFINISHED.equals(setup.getString("initstatus"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 组织仓库对应的仓库设置，含初始化状态（initstatus 为 A 表示未结束初始化）
     *
     * @param orgWarehouseMap 组织id -> 仓库id
     * @return 仓库设置id -> 仓库设置；未创建仓库设置的组织仓库不在其中
     */
    public static Map<Object, DynamicObject> getAllUnInitWarehouse(HashMap<Long, Set<Long>> orgWarehouseMap) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>(16);
        for (Map.Entry<Long, Set<Long>> orgWarehouses : orgWarehouseMap.entrySet()) {
            // Orgs with a null or empty warehouse set cost no query; each other org costs one.
            if (orgWarehouses.getValue() == null || orgWarehouses.getValue().isEmpty()) {
                continue;
            }
            DynamicObject[] setups = BusinessDataServiceHelper.load(WAREHOUSE_SETUP, "org,warehouse,initstatus",
                    new QFilter[]{new QFilter("org", "=", orgWarehouses.getKey()),
                            new QFilter("warehouse", "in", orgWarehouses.getValue())});
            for (DynamicObject setup : setups) {
                // Keyed by setup primary key, so a setup loaded twice appears once, in org
                // iteration order.
                result.put(setup.getPkValue(), setup);
            }
        }
        return result;
    }
}
