/*
 * Pairs each unit precision code with a RoundingMode and looks up the mode by code.
 */
package kd.scmc.im.enums;

import java.math.RoundingMode;

/**
 * 计量单位的精度处理方式：值与BigDecimal的舍入常量一致，缺省为四舍五入
 */
public enum PrecisionAccountEnum {

    /** 进位 */
    UP(0, RoundingMode.UP),

    /** 舍位 */
    DOWN(1, RoundingMode.DOWN),

    /** 四舍五入 */
    HALF_UP(4, RoundingMode.HALF_UP);

    private final int value;

    private final RoundingMode roundingMode;

    PrecisionAccountEnum(int value, RoundingMode roundingMode) {
        this.value = value;
        this.roundingMode = roundingMode;
    }

    /**
     * 按精度处理方式的值取舍入方式，未知的值按四舍五入
     */
    public static RoundingMode getEnumByVal(int value) {
        for (PrecisionAccountEnum e : values()) {
            if (e.value == value) {
                return e.roundingMode;
            }
        }
        // Any other code, for example 2, falls back to HALF_UP, the same result as code 4.
        return RoundingMode.HALF_UP;
    }
}
