// Stand-in for the host platform (not the real one): runs an operation on stored bills.
package kd.bos.servicehelper.operation;

import host.Pipeline;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(pks, MetadataServiceHelper.getDataEntityType(entity));
        return Pipeline.run(entity, operationKey, bills, option);
    }
}
