/*
 * Collects every bill and sends the whole batch, with the current operation key, to
 * SerialNumberHelper.validateCallSNService. It then attaches each returned error list to the bill
 * whose primary key it is keyed by.
 */
package kd.scmc.im.validator.tpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.SerialNumberHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 序列号保存校验
 *
 */
@SdkDeprecated
public class SerialNumberSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        try (TraceSpan span = Tracer.create("SerialNumberSaveValidator", "validate")) {
            int length = dataEntities.length;
            Map<Object, ExtendedDataEntity> billIdToDataEntityMap = new HashMap<>(length);
            List<DynamicObject> bills = new ArrayList<>(length);
            for (int dataEntityIndex = 0; dataEntityIndex < length; dataEntityIndex++) {
                ExtendedDataEntity extendedDataEntity = dataEntities[dataEntityIndex];
                Object billId = extendedDataEntity.getBillPkId();
                // If several bills share a primary key, such as unsaved bills with 0, the last one
                // in the array keeps the entry and receives their errors.
                billIdToDataEntityMap.put(billId, extendedDataEntity);
                bills.add(extendedDataEntity.getDataEntity());
            }
            // Errors come back grouped by bill id, with several messages possible per bill.
            Map<Object, List<String>> errorMessageData = SerialNumberHelper.validateCallSNService(bills, this.getOperateKey());
            for (Entry<Object, List<String>> errorMessageEntry : errorMessageData.entrySet()) {
                Object billId = errorMessageEntry.getKey();
                ExtendedDataEntity errorDataEntity = billIdToDataEntityMap.get(billId);
                if (errorDataEntity == null) {
                    // 无单据主键，则取0
                    errorDataEntity = billIdToDataEntityMap.get(0L);
                }
                // Errors whose id matches no bill, when no bill is keyed by 0 either, are dropped.
                if (errorDataEntity != null) {
                    List<String> errorMessages = errorMessageEntry.getValue();
                    for (String errorMessage : errorMessages) {
                        this.addErrorMessage(errorDataEntity, errorMessage);
                    }
                }
            }
        }
    }
}
