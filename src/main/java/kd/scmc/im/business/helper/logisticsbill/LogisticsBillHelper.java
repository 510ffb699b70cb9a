/*
 * Treats an inventory bill as a logistics bill when any billentry row has the logisticsbill flag
 * set. A bill without entry rows is not one.
 */
package kd.scmc.im.business.helper.logisticsbill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 物流单据帮助类
 */
public class LogisticsBillHelper {

    private LogisticsBillHelper() {
    }

    /**
     * 是否物流单据：分录标记为物流单据（logisticsbill）
     *
     * @param bill 库存单据
     */
    public static boolean isLogisticsBill(DynamicObject bill) {
        for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
            if (entry.getBoolean("logisticsbill")) {
                return true;
            }
        }
        return false;
    }
}
