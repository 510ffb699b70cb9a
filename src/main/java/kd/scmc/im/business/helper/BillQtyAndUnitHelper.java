package kd.scmc.im.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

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
        if (amount != null && amount.abs().compareTo(MAX_AMOUNT) > 0) {
            throw new KDBizException(ResManager.loadKDString("金额{0}超出最大值，请检查数量和单价。",
                    "BillQtyAndUnitHelper_0", "scmc-im-business", amount.toPlainString()));
        }
    }
}
