/*
 * Fills an empty bookdate on a bill from its biztime.
 */
package kd.scmc.im.business.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

/**
 * 记账日期帮助类
 */
public class CloseDateHelper {

    private CloseDateHelper() {
    }

    /**
     * 补充没有值的记账日期：取业务日期
     *
     * @param entityKey 单据实体标识
     * @param bill      单据
     */
    public static void initBookDate(String entityKey, DynamicObject bill) {
        // Bills whose entity has no bookdate field are left untouched, so the later set never
        // targets a missing field.
        if (!MetaDataHelper.isExistField(EntityMetadataCache.getDataEntityType(entityKey), "bookdate")) {
            return;
        }
        // An existing date is never overwritten; a null biztime leaves bookdate empty.
        if (bill.getDate("bookdate") != null) {
            return;
        }
        Date bizTime = bill.getDate("biztime");
        if (bizTime != null) {
            bill.set("bookdate", bizTime);
        }
    }
}
