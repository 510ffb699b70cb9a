/*
 * Checks whether the material on each entry row falls within the range its warehouse allows,
 * asking each supplied handle in turn. For every handle it collects the warehouse ids on the rows,
 * gets that handle's warehouse-to-materials limits, and records per row index and material whether
 * the material is allowed. Results from several handles are combined with logical and. Rows whose
 * warehouse no handle limits stay out of the result.
 */
package kd.scmc.im.business.helper.datactrl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 库存业务数据控制：按结果处理检查分录行的物料是否在其仓库允许的范围内
 */
public class InvBizDataCtrlHelper {

    /**
     * These are the handles supplied at build time; when this is null, checkData returns an empty
     * map.
     */
    private final DataCtrlSchemeResultHandle[] handles;

    private InvBizDataCtrlHelper(DataCtrlSchemeResultHandle[] handles) {
        this.handles = handles;
    }

    /**
     * 以结果处理构建检查
     */
    public static InvBizDataCtrlHelper buildLimitHelper(DataCtrlSchemeResultHandle... handles) {
        return new InvBizDataCtrlHelper(handles);
    }

    /**
     * 检查分录行的物料
     *
     * @param rows         分录行
     * @param entityName   单据实体标识
     * @param materialPath 物料主数据的全路径，如 billentry.material.masterid、billentry.afterentity.material1.masterid
     * @return 行索引 -> 物料主数据id -> 是否在范围内；不受限制的行不在其中
     */
    public Map<Long, Map<Long, Boolean>> checkData(DynamicObjectCollection rows, String entityName,
            String materialPath) {
        Map<Long, Map<Long, Boolean>> result = new HashMap<>(16);
        if (rows == null || rows.isEmpty() || handles == null) {
            return result;
        }
        // 行上的物料路径：去掉分录标识及其之前的部分
        String entryKey = rows.getDynamicObjectType().getName();
        // Wrapping both strings in dots matches the entry key only as a whole path segment. For
        // rows of afterentity and path billentry.afterentity.material1.masterid, entryAt is 10 and
        // rowPath becomes material1.masterid.
        int entryAt = ("." + materialPath + ".").indexOf("." + entryKey + ".");
        String rowPath = entryAt < 0 ? materialPath : materialPath.substring(entryAt + entryKey.length() + 1);
        // 子分录字段带后缀，如 material1 对应 warehouse1
        String materialField = rowPath.split("\\.")[0];
        // The reluctant prefix leaves the trailing digits to the group, so material1 gives 1 and
        // material gives an empty suffix.
        String suffix = materialField.replaceAll("^.*?(\\d*)$", "$1");

        for (DataCtrlSchemeResultHandle handle : handles) {
            String warehouseKey = handle.getWarehouseKey() + suffix;
            Set<Long> warehouseIds = new HashSet<>(16);
            for (DynamicObject row : rows) {
                DynamicObject warehouse = row.getDynamicObject(warehouseKey);
                if (warehouse != null) {
                    warehouseIds.add((Long) warehouse.getPkValue());
                }
            }
            // None of the rows carries this handle's warehouse, so its limits are not queried.
            if (warehouseIds.isEmpty()) {
                continue;
            }
            Map<Long, Set<Long>> limits = handle.getLimitMaterials(warehouseIds);
            for (int rowIdx = 0; rowIdx < rows.size(); rowIdx++) {
                DynamicObject row = rows.get(rowIdx);
                DynamicObject warehouse = row.getDynamicObject(warehouseKey);
                long materialId = row.getLong(rowPath);
                if (warehouse == null || materialId == 0L || !limits.containsKey(warehouse.getPkValue())) {
                    continue;
                }
                boolean inScope = limits.get(warehouse.getPkValue()).contains(materialId);
                // Merging with logical and keeps a material in scope only if every handle that
                // limits the row's warehouse allows it.
                result.computeIfAbsent((long) rowIdx, k -> new HashMap<>(4)).merge(materialId, inScope,
                        Boolean::logicalAnd);
            }
        }
        return result;
    }
}
