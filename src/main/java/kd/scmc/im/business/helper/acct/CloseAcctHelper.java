/*
 * Finds, for each organization and warehouse pair, the close-account record with the latest close
 * date. It loads the close-account records once per organization, filtered to that organization's
 * warehouses, and keeps a running maximum under an "orgId,warehouseId" key. Pairs that were never
 * closed get no entry.
 */
package kd.scmc.im.business.helper.acct;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 库存关账（im_closeaccount）帮助类
 */
public class CloseAcctHelper {

    /** 库存关账实体 */
    private static final String CLOSE_ACCOUNT = "im_closeaccount";

    private CloseAcctHelper() {
    }

    /**
     * 组织仓库的最近关账记录
     *
     * @param orgWarehouseMap 组织id -> 仓库id
     * @return "组织id,仓库id" -> 关账日期最大的关账记录（closedate、org、warehouse）；未关账的组织仓库不在其中
     */
    public static Map<String, DynamicObject> getCloseDateMap(HashMap<Long, Set<Long>> orgWarehouseMap) {
        Map<String, DynamicObject> result = new HashMap<>(16);
        for (Map.Entry<Long, Set<Long>> orgWarehouses : orgWarehouseMap.entrySet()) {
            // An organization with a null or empty warehouse set is skipped, so no load is issued
            // for it.
            if (orgWarehouses.getValue() == null || orgWarehouses.getValue().isEmpty()) {
                continue;
            }
            DynamicObject[] closeRecords = BusinessDataServiceHelper.load(CLOSE_ACCOUNT, "org,warehouse,closedate",
                    new QFilter[]{new QFilter("org", "=", orgWarehouses.getKey()),
                            new QFilter("warehouse", "in", orgWarehouses.getValue())});
            for (DynamicObject closeRecord : closeRecords) {
                // Records without a close date cannot take part in the comparison below and are
                // ignored.
                if (closeRecord.getDate("closedate") == null) {
                    continue;
                }
                String key = closeRecord.getDynamicObject("org").getPkValue() + ","
                        + closeRecord.getDynamicObject("warehouse").getPkValue();
                DynamicObject last = result.get(key);
                // The comparison is strict, so when two records share a close date the one loaded
                // first is kept. For key "100,200" with an earlier and a later record, the later
                // one ends up in the map.
                if (last == null || closeRecord.getDate("closedate").after(last.getDate("closedate"))) {
                    result.put(key, closeRecord);
                }
            }
        }
        return result;
    }
}
