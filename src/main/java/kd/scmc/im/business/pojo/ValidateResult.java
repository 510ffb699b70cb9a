/*
 * Holds one check's outcome and message. The import validator passes an empty message when a check
 * succeeds.
 */
package kd.scmc.im.business.pojo;

/**
 * 导入数据的一项校验结果：是否通过及不通过时的提示
 */
public class ValidateResult {

    private Boolean isVaild;

    private String valResult;

    public ValidateResult(Boolean isVaild, String valResult) {
        this.isVaild = isVaild;
        this.valResult = valResult;
    }

    public Boolean getIsVaild() {
        return isVaild;
    }

    public String getValResult() {
        return valResult;
    }
}
