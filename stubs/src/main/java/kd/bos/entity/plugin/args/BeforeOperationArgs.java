// Stand-in for the host platform (not the real one): the bills that passed validation, before
// the transaction; a plug-in may take bills out or cancel.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

/**
 * Carries the operation key and the bills that passed validation; getDataEntities builds a new
 * array of their data entities each call.
 */
public class BeforeOperationArgs {
    private final String operationKey;
    private final List<ExtendedDataEntity> validExtDataEntities;
    private boolean cancel;
    private String cancelMessage;

    public BeforeOperationArgs(String operationKey, List<ExtendedDataEntity> validExtDataEntities) {
        this.operationKey = operationKey;
        this.validExtDataEntities = validExtDataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public List<ExtendedDataEntity> getValidExtDataEntities() {
        return validExtDataEntities;
    }

    public DynamicObject[] getDataEntities() {
        DynamicObject[] bills = new DynamicObject[validExtDataEntities.size()];
        for (int i = 0; i < bills.length; i++) {
            bills[i] = validExtDataEntities.get(i).getDataEntity();
        }
        return bills;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
