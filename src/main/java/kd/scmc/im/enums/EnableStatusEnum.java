/*
 * Base data usage status. The single constant carries the stored code "1".
 */
package kd.scmc.im.enums;

/**
 * 基础资料使用状态
 */
public enum EnableStatusEnum {

    /** 可用 */
    ENABLE("1");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
