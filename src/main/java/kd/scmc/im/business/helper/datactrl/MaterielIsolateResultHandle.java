/*
 * Derives the allowed materials per warehouse from the operator group on its warehouse setup and
 * the materials related to that group. Warehouses without a group, or whose group has no material
 * relations, get no key and so are not limited.
 */
package kd.scmc.im.business.helper.datactrl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 库管员（组）物料管理范围：仓库设置的库管组（operatorgroup）在“库管员-物料关系设置”（im_operatormaterial）中的物料；
 * 库管组未设置物料关系时不限制
 */
public class MaterielIsolateResultHandle extends DataCtrlSchemeResultHandle {

    @Override
    public String getWarehouseKey() {
        return "warehouse";
    }

    @Override
    public Map<Long, Set<Long>> getLimitMaterials(Set<Long> warehouseIds) {
        Map<Long, Set<Long>> groupWarehouses = new HashMap<>(16);
        for (DynamicObject setup : QueryServiceHelper.query("im_warehousesetup", "warehouse,operatorgroup",
                new QFilter[]{new QFilter("warehouse", "in", warehouseIds)})) {
            long groupId = setup.getLong("operatorgroup");
            if (groupId != 0L) {
                // A group id of 0 means no group is set. One group may serve several warehouses.
                groupWarehouses.computeIfAbsent(groupId, k -> new HashSet<>(16)).add(setup.getLong("warehouse"));
            }
        }
        Map<Long, Set<Long>> limits = new HashMap<>(16);
        if (groupWarehouses.isEmpty()) {
            return limits;
        }
        for (DynamicObject rel : QueryServiceHelper.query("im_operatormaterial", "operatorgroup,material",
                new QFilter[]{new QFilter("operatorgroup", "in", groupWarehouses.keySet())})) {
            // Each related material is copied to every warehouse of the group. Group 7 on
            // warehouses 1 and 2 with material 10 gives 1 -> {10} and 2 -> {10}.
            for (Long warehouseId : groupWarehouses.get(rel.getLong("operatorgroup"))) {
                limits.computeIfAbsent(warehouseId, k -> new HashSet<>(16)).add(rel.getLong("material"));
            }
        }
        return limits;
    }
}
