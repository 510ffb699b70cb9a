/*
 * Builds, for each material, the list of units that convert to its base unit, with the base unit
 * first. Materials are loaded in one query and all conversion records with the given status in
 * another, then matched in memory.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料计量单位
 */
public class AuxQtyAndUnitHelper {

    /**
     * 物料可用的计量单位：基本单位，及按给定状态的换算关系（物料专用或通用）可换算到基本单位的单位
     *
     * @param materialIds 物料主数据id
     * @param enable 换算关系的使用状态
     * @return 物料主数据id -> 计量单位id
     */
    public static Map<Long, List<Long>> getAssistMUListResult(List<Long> materialIds, String enable) {
        Map<Long, List<Long>> result = new HashMap<>(16);
        if (materialIds.isEmpty()) {
            return result;
        }
        DynamicObject[] materials = BusinessDataServiceHelper.load("bd_material", "id,baseunit",
                new QFilter("id", "in", materialIds).toArray());
        // Every conversion with the given status is loaded, not only those of these materials,
        // because a material value of 0 marks a conversion that applies to every material.
        DynamicObject[] convs = BusinessDataServiceHelper.load("bd_measureunitconv",
                "material,srcunit,desunit,enable", new QFilter("enable", "=", enable).toArray());
        for (DynamicObject material : materials) {
            Long baseUnitId = material.getLong("baseunit");
            List<Long> unitIds = new ArrayList<>(8);
            unitIds.add(baseUnitId);
            for (DynamicObject conv : convs) {
                long convMaterialId = conv.getLong("material");
                Long srcUnitId = conv.getLong("srcunit");
                // A conversion counts when it is generic or belongs to this material and its
                // target is the base unit; its source unit is added once. Example: base unit kg
                // with conversions box→kg and bag→kg gives [kg, box, bag].
                if ((convMaterialId == 0L || convMaterialId == (Long) material.getPkValue())
                        && baseUnitId.equals(conv.getLong("desunit")) && !unitIds.contains(srcUnitId)) {
                    unitIds.add(srcUnitId);
                }
            }
            // Ids that match no loaded material get no key in the result.
            result.put((Long) material.getPkValue(), unitIds);
        }
        return result;
    }
}
