/*
 * Checks bill amounts against the largest value an amount field can store, and computes the
 * conversion rate between two units of a material from its unit conversion record.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 单据数量、单位、金额
 */
public class BillQtyAndUnitHelper {

    /** 金额字段能存的最大值：13位整数，10位小数 */
    private static final BigDecimal MAX_AMOUNT = new BigDecimal("9999999999999.9999999999");

    /**
     * 金额超出金额字段能存的最大值时提示
     */
    public static void showAmountErrorTip(BigDecimal amount) {
        // The limit applies to the absolute value, so large negative amounts are rejected too; a
        // null amount passes.
        if (amount != null && amount.abs().compareTo(MAX_AMOUNT) > 0) {
            throw new KDBizException(ResManager.loadKDString("金额{0}超出最大值，请检查数量和单价。",
                    "BillQtyAndUnitHelper_0", "scmc-im-business", amount.toPlainString()));
        }
    }

    /**
     * 物料的单位换算率：1个源单位等于多少目标单位（分子/分母），没有换算关系时为null
     */
    public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long destUnitId) {
        DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, destUnitId);
        // A zero denominator is treated like a missing conversion, so no division by zero occurs.
        if (muConv == null || muConv.getInt("denominator") == 0) {
            return null;
        }
        // Example: numerator 1000 and denominator 3 give 333.3333333333, kept to ten decimals
        // HALF_UP.
        return new BigDecimal(muConv.getInt("numerator")).divide(new BigDecimal(muConv.getInt("denominator")), 10,
                RoundingMode.HALF_UP);
    }
}
