// Stand-in for the host platform (not the real one): the outcome of an operation: success, the
// bills that passed and every message with its bill and level.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> errors = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private final Map<String, String> customData = new LinkedHashMap<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** The operation's own messages and every validator's. */
    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> all = new ArrayList<>(errors);
        for (ValidateResult r : validateResult.getValidateErrors()) {
            all.addAll(r.getAllErrorInfo());
        }
        return all;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        errors.add(info);
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** What the validators fed back to the form (their feedback data, by key). */
    public Map<String, String> getCustomData() {
        return customData;
    }
}
