/*
 * Reads the material entries of each warehouse's setup as that warehouse's allowed materials.
 * emptyScopeLimit decides whether a setup with no materials blocks every material or none.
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
 * 仓库物料范围：仓库设置（im_warehousesetup）分录 entryentity 中定义的物料
 */
public class MaterielScopeResultHandle extends DataCtrlSchemeResultHandle {

    /**
     * 未定义物料的仓库是否不允许任何物料；为false时不限制
     */
    private final boolean emptyScopeLimit;

    public MaterielScopeResultHandle(boolean emptyScopeLimit) {
        this.emptyScopeLimit = emptyScopeLimit;
    }

    @Override
    public String getWarehouseKey() {
        return "warehouse";
    }

    @Override
    public Map<Long, Set<Long>> getLimitMaterials(Set<Long> warehouseIds) {
        Map<Long, Set<Long>> limits = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("im_warehousesetup", "warehouse,entryentity.material",
                new QFilter[]{new QFilter("warehouse", "in", warehouseIds)})) {
            // The query returns one row per entry row. A setup without entries still yields a row
            // with material 0, which creates an empty set for that warehouse.
            Set<Long> materials = limits.computeIfAbsent(row.getLong("warehouse"), k -> new HashSet<>(16));
            long materialId = row.getLong("entryentity.material");
            if (materialId != 0L) {
                materials.add(materialId);
            }
        }
        if (!emptyScopeLimit) {
            // Removing empty sets leaves those warehouses unlimited; if they are kept, every
            // material is out of scope there.
            limits.values().removeIf(Set::isEmpty);
        }
        return limits;
    }
}
