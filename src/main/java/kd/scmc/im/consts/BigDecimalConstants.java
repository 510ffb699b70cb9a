package kd.scmc.im.consts;

import java.math.BigDecimal;

/**
 * 常用的BigDecimal常量
 */
public class BigDecimalConstants {

    public static final BigDecimal ZERO = BigDecimal.ZERO;

    public static final BigDecimal ONEHUNDRED = new BigDecimal(100);
}
