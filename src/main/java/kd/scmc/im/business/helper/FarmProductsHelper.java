/*
 * Recognises farm-produce purchase bills by their bill type number and, on such bills, copies the
 * deductible rate from farm-produce materials to their entries.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 农产品收购
 */
public class FarmProductsHelper {

    private static final String FARM_PURIN_BILLTYPE = "im_PurInBill_FARM_BT_S";

    private static final String FARM_PURREC_BILLTYPE = "im_PurRecBill_FARM_BT_S";

    /**
     * A bill without a bill type is never a farm bill.
     */
    public static boolean isFarmBillType(DynamicObject bill) {
        DynamicObject billType = bill.getDynamicObject("billtype");
        if (billType == null) {
            return false;
        }
        String number = billType.getString("number");
        return FARM_PURIN_BILLTYPE.equals(number) || FARM_PURREC_BILLTYPE.equals(number);
    }

    /**
     * 农产品单据类型：农产品物料的可抵扣率取物料的农产品可抵扣率
     */
    public static void setDeductibleRate(DynamicObject bill) {
        if (!isFarmBillType(bill)) {
            return;
        }
        for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
            DynamicObject material = entry.getDynamicObject("material");
            DynamicObject masterMaterial = material == null ? null : material.getDynamicObject("masterid");
            // The rate is read from the master material; entries without a material, or whose
            // material is not farm produce, keep their current deductible rate.
            if (masterMaterial != null && masterMaterial.getBoolean("farmproducts")) {
                entry.set("deductiblerate", masterMaterial.getBigDecimal("deductiblerate"));
            }
        }
    }
}
