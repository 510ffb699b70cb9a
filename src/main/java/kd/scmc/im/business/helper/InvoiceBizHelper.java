/*
 * Reports true for bills whose entity is im_purinbill or im_ospurinbill, unless
 * FarmProductsHelper.isFarmBillType says the bill's type is a farm product type.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发票业务类型
 */
public class InvoiceBizHelper {

    /**
     * 是否（委外）采购入库单的普通单据类型：农产品单据类型的可抵扣率另行处理
     */
    public static boolean isPurInBillType(DynamicObject bill) {
        String formId = bill.getDataEntityType().getName();
        return ("im_purinbill".equals(formId) || "im_ospurinbill".equals(formId))
                && !FarmProductsHelper.isFarmBillType(bill);
    }
}
