/*
 * Maps business types to the line types listed in their entry rows, using one query for all ids
 * and returning LineTypeParam holders.
 */
package kd.scmc.im.business.helper.linetype;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务类型与行类型关系帮助类
 */
public class BillTypeMaterialHelper {

    private BillTypeMaterialHelper() {
    }

    /**
     * 业务类型关联的行类型（业务类型 bd_biztype 分录 entryentity 的 linetype）
     *
     * @param bizTypeIds 业务类型id
     * @return 业务类型id -> 关联的行类型；未关联行类型的业务类型不在其中
     */
    public static Map<Long, LineTypeParam> getLineTypeByBillType(List<Long> bizTypeIds) {
        Map<Long, LineTypeParam> result = new HashMap<>(16);
        if (bizTypeIds == null || bizTypeIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("bd_biztype", "id,entryentity.linetype",
                new QFilter[]{new QFilter("id", "in", bizTypeIds)})) {
            long lineTypeId = row.getLong("entryentity.linetype");
            // A business type with no entry rows still returns one row with line type 0. That row
            // is skipped, so the type gets no key.
            if (lineTypeId == 0L) {
                continue;
            }
            Long bizTypeId = row.getLong("id");
            // The constructor reference receives the business type id as the holder's id. The set
            // drops repeated line types.
            result.computeIfAbsent(bizTypeId, LineTypeParam::new).getLineTypeIds().add(lineTypeId);
        }
        return result;
    }
}
