/*
 * Loads the material data that the import checks use. This covers each material's auxiliary
 * property fields with their must-input flags, and which materials each organization may use. Both
 * queries read bd_material through the query service.
 */
package kd.scmc.im.business.helper.importdata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 导入校验用到的基础数据
 */
public class ImptDataSourceHelper {

    /**
     * 物料的辅助属性
     *
     * @param masterIds 物料主数据id
     * @return 物料id字符串 -> (辅助属性字段 -> 是否必录)
     */
    public static Map<String, Object> getMaterialToAuxptys(Set<Long> masterIds) {
        Map<String, Object> result = new HashMap<>(16);
        // An empty id set returns at once, without a query.
        if (masterIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("bd_material",
                "id,auxptyentry.auxpty.flexfield as flexfield,auxptyentry.mustinput as mustinput",
                new QFilter("id", "in", masterIds).toArray())) {
            // The query yields one row per auxiliary property entry. Rows with an empty flex field
            // carry no property and are skipped.
            String flexField = row.getString("flexfield");
            if (flexField.isEmpty()) {
                continue;
            }
            // Values are LinkedHashMaps in query order, keyed by the id string; checkAuxpty in the
            // import validator casts them back to this shape. A repeated flex field keeps the last
            // flag.
            @SuppressWarnings("unchecked")
            Map<String, Boolean> auxptys = (Map<String, Boolean>) result.computeIfAbsent(row.getString("id"),
                    k -> new LinkedHashMap<String, Boolean>());
            auxptys.put(flexField, row.getBoolean("mustinput"));
        }
        return result;
    }

    /**
     * 各组织可使用的物料
     *
     * @param orgMaterials 组织id -> 物料主数据id
     * @return 组织id -> 其中该组织可使用的物料主数据id
     */
    public static Map<Long, Set<Long>> getOrgToMasterData(Map<Long, Set<Long>> orgMaterials) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        for (Map.Entry<Long, Set<Long>> orgMaterial : orgMaterials.entrySet()) {
            Set<Long> materialIds = new HashSet<>(16);
            // Runs one query per organization, combining that organization's base data usage
            // filter with the given ids. Every organization gets a key, even when none of its
            // materials is usable.
            QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_material", orgMaterial.getKey());
            filter.and(new QFilter("id", "in", orgMaterial.getValue()));
            for (DynamicObject row : QueryServiceHelper.query("bd_material", "id", filter.toArray())) {
                materialIds.add(row.getLong("id"));
            }
            result.put(orgMaterial.getKey(), materialIds);
        }
        return result;
    }
}
