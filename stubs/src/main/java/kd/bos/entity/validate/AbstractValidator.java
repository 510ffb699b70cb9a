// Stand-in for the host platform (not the real one): the base of a validator. The pipeline gives
// it the bills still in the operation and collects its messages.
package kd.bos.entity.validate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

/**
 * prepare sets what the subclass's validate() runs on and starts a fresh result; each message
 * records the bill's key and index, and any level but Warning, including addMessage without a
 * level, marks the result failed.
 */
public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    protected String entityKey;
    private String operateKey;
    private String operationName;
    private OperateOption option;
    private ValidateContext validateContext;
    private ValidateResult validateResult = new ValidateResult();

    public abstract void validate();

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    /** The pipeline's part: what the validator runs on. */
    public void prepare(ExtendedDataEntity[] dataEntities, String entityKey, String operateKey, String operationName,
            OperateOption option, ValidateContext context) {
        this.dataEntities = dataEntities;
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.operationName = operationName;
        this.option = option;
        this.validateContext = context;
        this.validateResult = new ValidateResult();
    }

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity entity, String message, ErrorLevel level) {
        validateResult.addErrorInfo(new ValidationErrorInfo("", entity.getBillPkId(), entity.getDataEntityIndex(),
                entity.getRowIndex(), "", "", message, level));
        if (level != ErrorLevel.Warning) {
            validateResult.setSuccess(false);
        }
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public OperateOption getOption() {
        return option;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }
}
