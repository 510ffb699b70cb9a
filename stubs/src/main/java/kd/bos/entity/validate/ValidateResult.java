// Stand-in for the host platform (not the real one): the messages of one validator.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * Collects one validator's messages and feedback data; success stays true until set false.
 */
public class ValidateResult {
    private final List<OperateErrorInfo> errors = new ArrayList<>();
    private final Map<String, String> feedbackCusOpData = new LinkedHashMap<>();
    private boolean success = true;

    public void addErrorInfo(OperateErrorInfo info) {
        errors.add(info);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Map<String, String> getFeedbackCusOpData() {
        return feedbackCusOpData;
    }
}
