package kd.scmc.im.business.helper.datactrl;

import java.util.Map;
import java.util.Set;

/**
 * 数据控制方案的结果处理：按分录行上的仓库给出允许的物料（主数据）范围
 */
public abstract class DataCtrlSchemeResultHandle {

    /**
     * 分录行上的仓库字段标识（子分录的字段再加上物料字段的后缀，如 warehouse1）
     */
    public abstract String getWarehouseKey();

    /**
     * 各仓库允许的物料
     *
     * @param warehouseIds 仓库id
     * @return 仓库id -> 允许的物料主数据id；不限制物料的仓库不在其中
     */
    public abstract Map<Long, Set<Long>> getLimitMaterials(Set<Long> warehouseIds);
}
