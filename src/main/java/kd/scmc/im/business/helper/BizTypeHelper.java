/*
 * Lists the business types found in the entries of one bill type record with a single query.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务类型
 */
public class BizTypeHelper {

    /**
     * 单据类型关联的业务类型（单据类型须属于该单据）
     *
     * @param billTypePk 单据类型id
     * @param formId 单据标识
     * @return 业务类型id
     */
    public static List<Object> getBizTypeIds(Object billTypePk, String formId) {
        List<Object> bizTypeIds = new ArrayList<>(8);
        // Matching both id and billformid returns nothing when the bill type belongs to another
        // form.
        QFilter filter = new QFilter("id", "=", billTypePk).and("billformid", "=", formId);
        for (DynamicObject row : QueryServiceHelper.query("bos_billtype", "biztypeentry.biztype as biztype",
                filter.toArray())) {
            Object bizTypeId = row.get("biztype");
            // The query yields one row per business-type entry; null values and repeats are
            // dropped while the entry order is kept.
            if (bizTypeId != null && !bizTypeIds.contains(bizTypeId)) {
                bizTypeIds.add(bizTypeId);
            }
        }
        return bizTypeIds;
    }
}
