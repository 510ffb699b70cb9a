/*
 * Discount modes, each carrying a stored string code equal to its constant name.
 */
package kd.scmc.im.enums;

/**
 * 折扣方式
 */
public enum DiscountTypeEnum {

    /** 空：不打折 */
    NULL("NULL"),

    /** 折扣率(%) */
    DISRATE("DISRATE");

    private final String value;

    DiscountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
