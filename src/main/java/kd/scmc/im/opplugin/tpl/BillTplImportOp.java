/*
 * Prepares imported bills before they are saved. It caches the materials each bill's org can use,
 * marks every bill as created by import, lets subclasses set up each entry row, and then turns
 * entry quantities into numbers. beforeSave runs these steps over the raw JSON data of the batch,
 * in that order. Subclasses can also fill the operator and operator group caches with
 * cache4BizOperator, and then check each bill's operator and group pairing with
 * update4BizOperator. The second method reads only what the first has cached.
 */
package kd.scmc.im.opplugin.tpl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 单据模板导入插件：缓存导入单据用到的基础资料，标记单据为导入创建，初始化分录及数量。
 * 子类重写各环节处理本单据的字段，须调用父类方法。
 */
public class BillTplImportOp extends ImportPlugin {

    /**
     * 单据来源：导入
     */
    private static final String BILLCRETYPE_IMPORT = "1";

    /**
     * 物料缓存，键为组织编码，值为该组织可用的物料（键为物料编码）
     */
    protected Map<String, Map<String, DynamicObject>> materialDymOrgMap = new HashMap<>(16);

    /**
     * 业务员缓存，键为业务员编码
     */
    private Map<Object, DynamicObject> operatorMap = new HashMap<>(16);

    /**
     * 业务组缓存，键为业务组编码
     */
    private Map<Object, DynamicObject> operatorGroupMap = new HashMap<>(16);

    /**
     * Order matters: the material cache is filled before the per-row hooks run, so overrides of
     * initEntryData can read materialDymOrgMap.
     */
    @Override
    public void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        cacheBaseData(billdatas, logger);
        beforeImportBill(billdatas, logger);
        for (ImportBillData billdata : billdatas) {
            JSONObject data = billdata.getData();
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> listData = (List<Map<String, Object>>) data.get("billentry");
            // Bills without billentry skip row setup. initBill2Qty still receives null and returns
            // at once.
            if (listData != null) {
                for (Map<String, Object> row : listData) {
                    initEntryData(data, row);
                }
            }
            initBill2Qty(data, listData, logger);
        }
    }

    /**
     * 缓存导入单据用到的基础资料：各组织下分录的物料
     */
    @SuppressWarnings("unchecked")
    protected void cacheBaseData(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Groups material numbers by org number across the whole batch, so each org needs one
        // material query rather than one per bill.
        Map<String, Set<Object>> orgMaterialNums = new HashMap<>(16);
        for (ImportBillData rowdata : rowdatas) {
            JSONObject data = rowdata.getData();
            Map<String, Object> org = (Map<String, Object>) data.get("org");
            List<Map<String, Object>> listData = (List<Map<String, Object>>) data.get("billentry");
            // Bills without an org number or an entry list add nothing to the cache.
            if (org == null || org.get("number") == null || listData == null) {
                continue;
            }
            // Bills with the same org share one set, so duplicate material numbers collapse.
            Set<Object> materialNums = orgMaterialNums.computeIfAbsent((String) org.get("number"), k -> new HashSet<>());
            for (Map<String, Object> row : listData) {
                Map<String, Object> material = (Map<String, Object>) row.get("material");
                if (material != null && material.get("number") != null) {
                    materialNums.add(material.get("number"));
                }
            }
        }
        for (Map.Entry<String, Set<Object>> orgMaterial : orgMaterialNums.entrySet()) {
            // Org ids are looked up one org number at a time. An unknown number leaves that org
            // out of the cache.
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id",
                    new QFilter("number", "=", orgMaterial.getKey()).toArray());
            // Also skips orgs whose rows carried no material number.
            if (org == null || orgMaterial.getValue().isEmpty()) {
                continue;
            }
            // First limits materials to those this org may use under base data control, then to
            // the numbers found in the batch.
            QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_material", org.getLong("id"));
            filter.and(new QFilter("number", "in", orgMaterial.getValue()));
            Map<String, DynamicObject> materials = new HashMap<>(16);
            for (DynamicObject material : BusinessDataServiceHelper.loadFromCache("bd_material", "id,number,name",
                    filter.toArray()).values()) {
                // Keyed by number. A number missing from the result has no key, so a lookup for it
                // returns null.
                materials.put(material.getString("number"), material);
            }
            // Replaces any map stored for the same org number earlier on this instance.
            materialDymOrgMap.put(orgMaterial.getKey(), materials);
        }
    }

    /**
     * 导入前处理单据：标记单据来源为导入
     */
    protected void beforeImportBill(List<ImportBillData> rowdatas, ImportLogger logger) {
        for (ImportBillData rowdata : rowdatas) {
            // Overwrites any billcretype value in the import data with "1".
            rowdata.getData().put("billcretype", BILLCRETYPE_IMPORT);
        }
    }

    /**
     * 初始化分录数量：数量转为数值，未录基本数量的取数量
     */
    protected void initBill2Qty(Map<String, Object> data, List<Map<String, Object>> listData, ImportLogger logger) {
        if (listData == null) {
            return;
        }
        for (Map<String, Object> entry : listData) {
            // An empty or blank qty becomes zero. Text that is not a number throws
            // NumberFormatException from the BigDecimal constructor.
            BigDecimal qty = convert2BigDecimal(entry.get("qty"));
            entry.put("qty", qty);
            // Only a missing baseqty is copied from qty; a blank string becomes zero. For example,
            // qty "5" with no baseqty gives 5 and 5, but baseqty "" gives 5 and 0.
            entry.put("baseqty", entry.get("baseqty") == null ? qty : convert2BigDecimal(entry.get("baseqty")));
        }
    }

    /**
     * 初始化分录数据，由子类处理
     */
    protected void initEntryData(JSONObject data, Map<String, Object> row) {
    }

    /**
     * 缓存业务员及本组织的业务组
     *
     * @param opNos 业务员编码
     * @param groupNos 业务组编码
     * @param orgId 组织id
     */
    protected void cache4BizOperator(Set<Object> opNos, Set<Object> groupNos, Long orgId) {
        // An empty set skips its query, so no empty in-filter is sent.
        if (!opNos.isEmpty()) {
            for (DynamicObject operator : BusinessDataServiceHelper.loadFromCache("bd_operator",
                    "id,number,name,operatorgroup", new QFilter("number", "in", opNos).toArray()).values()) {
                // Keyed by number string. Repeated calls add to the same map, and a later load
                // replaces an entry with the same number.
                operatorMap.put(operator.getString("number"), operator);
            }
        }
        if (!groupNos.isEmpty()) {
            // Groups are limited to the given org; operators are not.
            QFilter filter = new QFilter("number", "in", groupNos).and("org", "=", orgId);
            for (DynamicObject group : BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", "id,number,name,org",
                    filter.toArray()).values()) {
                operatorGroupMap.put(group.getString("number"), group);
            }
        }
    }

    /**
     * 业务员与业务组的绑定关系：业务员、业务组须存在，业务员须属于业务组；只录业务员时业务组取业务员所属的组。
     * 不满足时记录日志，该单据不导入。
     */
    @SuppressWarnings("unchecked")
    protected void update4BizOperator(List<ImportBillData> rowdatas, String opKey, String groupKey,
            ImportLogger logger, String opName, String groupName) {
        for (ImportBillData rowdata : rowdatas) {
            JSONObject data = rowdata.getData();
            Map<String, Object> opData = (Map<String, Object>) data.get(opKey);
            Map<String, Object> groupData = (Map<String, Object>) data.get(groupKey);
            // The value read is the property named by the row's importprop, or number by default.
            // That value is then looked up in the number-keyed caches.
            Object opNo = opData == null ? null : opData.get((String) opData.getOrDefault("importprop", "number"));
            Object groupNo = groupData == null ? null
                    : groupData.get((String) groupData.getOrDefault("importprop", "number"));
            // Both absent data and an uncached value give null here. The checks below tell them
            // apart by whether a value was given.
            DynamicObject operator = opNo == null ? null : operatorMap.get(opNo);
            DynamicObject group = groupNo == null ? null : operatorGroupMap.get(groupNo);
            // An operator that was given but not found logs once and skips the bill, so its group
            // is never checked.
            if (opNo != null && operator == null) {
                logger.log(rowdata.getStartIndex(), ResManager.loadKDString("{0}“{1}”不存在。", "BillTplImportOp_0",
                        "scmc-im-opplugin", opName, opNo));
                continue;
            }
            if (groupNo != null && group == null) {
                logger.log(rowdata.getStartIndex(), ResManager.loadKDString("{0}“{1}”不存在。", "BillTplImportOp_0",
                        "scmc-im-opplugin", groupName, groupNo));
                continue;
            }
            // With no operator given, any group is left as imported.
            if (operator == null) {
                continue;
            }
            DynamicObject opGroup = operator.getDynamicObject("operatorgroup");
            // With only an operator given, the group is filled from the operator's own group,
            // written in the import format so it is resolved by number.
            if (group == null && opGroup != null) {
                Map<String, Object> bindGroup = new HashMap<>(4);
                bindGroup.put("importprop", "number");
                bindGroup.put("number", opGroup.getString("number"));
                data.put(groupKey, bindGroup);
            } else if (group != null && (opGroup == null || !group.getPkValue().equals(opGroup.getPkValue()))) {
                logger.log(rowdata.getStartIndex(), ResManager.loadKDString("{0}“{1}”不属于{2}“{3}”。",
                        "BillTplImportOp_1", "scmc-im-opplugin", opName, opNo, groupName, groupNo));
            }
        }
    }

    /**
     * 导入值转为数值，空值为0
     */
    protected BigDecimal convert2BigDecimal(Object value) {
        // A BigDecimal passes through unchanged, so its scale is kept.
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Null and whitespace-only values give zero.
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        // Other values go through toString and trim, so " 1.50 " gives 1.50 with scale 2. Text
        // that is not a number throws NumberFormatException.
        return new BigDecimal(value.toString().trim());
    }
}
