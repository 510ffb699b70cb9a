/*
 * Shared BigDecimal constants: zero, one hundred, and the largest value an amount field can hold.
 */
package kd.scmc.im.consts;

import java.math.BigDecimal;

/**
 * 常用的BigDecimal常量
 */
public class BigDecimalConstants {

    public static final BigDecimal ZERO = BigDecimal.ZERO;

    public static final BigDecimal ONEHUNDRED = new BigDecimal(100);

    /**
     * 金额字段可保存的最大值（13位整数，10位小数）
     */
    public static final BigDecimal MAX_BIGDECIMAL_VALUE = new BigDecimal("9999999999999.9999999999");
}
