/*
 * Finds a business type's default line type by querying bd_biztype for that id, limited to entry
 * rows marked default.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 行类型
 */
public class LineTypeHelper {

    /**
     * 业务类型的默认行类型（业务类型分录 entryentity 中标为默认的行类型），没有时为null
     */
    public static Long getDefaultLineType(Long bizTypeId) {
        QFilter filter = new QFilter("id", "=", bizTypeId).and("entryentity.isdefault", "=", Boolean.TRUE);
        for (DynamicObject row : QueryServiceHelper.query("bd_biztype", "entryentity.linetype as linetype",
                filter.toArray())) {
            long lineTypeId = row.getLong("linetype");
            // Rows with a zero line type are passed over, so the first nonzero one is returned;
            // none at all returns null.
            if (lineTypeId != 0L) {
                return lineTypeId;
            }
        }
        return null;
    }
}
