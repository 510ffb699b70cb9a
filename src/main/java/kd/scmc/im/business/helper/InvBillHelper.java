package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 库存单据通用判断
 */
public class InvBillHelper {

    /**
     * 是否虚单（虚单不产生实物出入库）
     *
     * @param bill 库存单据
     * @return 虚单标识勾选时返回true
     */
    public static boolean isVirtualBill(DynamicObject bill) {
        return bill.getBoolean("isvirtualbill");
    }

    /**
     * 是否期初单据
     *
     * @param bill 库存单据
     * @return 期初标识勾选时返回true
     */
    public static boolean isInitBill(DynamicObject bill) {
        return bill.getBoolean("isinitbill");
    }
}
