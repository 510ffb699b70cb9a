/*
 * Before the operation transaction, sends every bill id, with the first bill's entity name, to
 * SettleBillService.handleBillActualPrcing and reads back a map from bill id to failure reasons.
 * If the service call throws, the whole operation is cancelled and its message is shown. Each bill
 * that has reasons becomes an error in the operation's validate result and is removed from the
 * valid entities. The operation result is then marked unsuccessful, and the rest of the bills go
 * on.
 */
package kd.scmc.im.opplugin.innerdeal;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class VitrualBillActualPricingOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(VitrualBillActualPricingOp.class);

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 01：构建基础数据
        Set<Long> billIds = new HashSet<>(16);
        DynamicObject[] entities = e.getDataEntities();
        if (entities == null || entities.length == 0) {
            return;
        }
        // All entities in the batch are priced under the first entity's type name.
        String entityType = entities[0].getDataEntityType().getName();
        for (DynamicObject entity : entities) {
            long id = entity.getLong("id");
            billIds.add(id);
        }
        // 02：调用取价服务
        Map<Long, Set<String>> result;
        try {
            result = (Map<Long, Set<String>>)DispatchServiceHelper.invokeBizService("scmc", "ism",
                "SettleBillService", "handleBillActualPrcing", new Object[] { entityType, billIds });
        } catch (Exception ex) {
            log.error("调用取价失败：", ex);
            // 取价执行异常，直接返回失败
            e.setCancel(true);
            e.setCancelMessage(ex.getMessage());
            return;
        }

        // 03：处理错误结果，回写至操作结果
        if (!result.isEmpty()) {
            OperationResult opResult = getOperationResult();
            ValidateResultCollection validateResultCollection = opResult.getValidateResult();
            ValidateResult validateResult = new ValidateResult();
            Iterator<ExtendedDataEntity> iterator =  e.getValidExtDataEntities().iterator();
            while (iterator.hasNext()) {
                ExtendedDataEntity exDataEntity = iterator.next();
                DynamicObject entity = exDataEntity.getDataEntity();
                long id = entity.getLong("id");
                String billno = entity.getString("billno");
                Set<String> failReasons = result.get(id);
                if (failReasons == null || failReasons.isEmpty()) {
                    continue;
                }
                // 04：构建错误异常
                String failInfo = String.join(" ", failReasons);
                StringBuilder message = new StringBuilder();
                message.append(billno).append("：").append(failInfo);
                ValidationErrorInfo operateErrorInfo =
                    new ValidationErrorInfo("", id, exDataEntity.getDataEntityIndex(), exDataEntity.getRowIndex(), "errorcode_001", "",
                        message.toString(), ErrorLevel.Error);
                validateResult.addErrorInfo(operateErrorInfo);
                // Removing the entity from the valid list keeps the failed bill out of the rest of
                // the operation.
                iterator.remove();
            }
            opResult.setSuccess(false);
            validateResultCollection.addValidateError("ismacppricng", validateResult);
        }
    }
}
