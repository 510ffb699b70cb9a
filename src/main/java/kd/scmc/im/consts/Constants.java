/*
 * Holds BigDecimal zero and one hundred for use in inventory bill processing.
 */
package kd.scmc.im.consts;

import java.math.BigDecimal;

/**
 * 库存单据处理用到的常量
 */
public class Constants {

    public static final BigDecimal ZERO = BigDecimal.ZERO;

    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);
}
