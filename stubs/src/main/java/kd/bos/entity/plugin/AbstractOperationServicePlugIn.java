// Stand-in for the host platform (not the real one): the base of an operation plug-in. The
// pipeline calls its events in the host's order.
package kd.bos.entity.plugin;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    protected BillEntityType billEntityType;
    protected Map<String, Object> operateMeta;
    protected OperateOption operateOption;
    private OperationResult operationResult;

    /** The pipeline's part: the bill type, the operation's metadata, option and result. */
    public void prepare(BillEntityType billEntityType, Map<String, Object> operateMeta, OperateOption option,
            OperationResult result) {
        this.billEntityType = billEntityType;
        this.operateMeta = operateMeta;
        this.operateOption = option;
        this.operationResult = result;
    }

    public OperateOption getOption() {
        return operateOption;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
