/*
 * Blocks unaudit of bills flagged as produced by split or restructuring, reporting an error for
 * each flagged bill. The operation option checkSplitOrRestruct can turn the check off.
 * preparePropertys adds the flag field so that it is loaded before validate reads it.
 */
package kd.scmc.im.validator.inbill;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 *  校验来自多步骤生成的单据（拆分、改制）不能反审核
 *
 */
public class ImMdcInbillUnauditValidator extends AbstractValidator {

    public static final String SPLITORRESTRUCT = "splitorrestruct";

    @Override
    public Set<String> preparePropertys() {
        Set<String> set = super.preparePropertys();
        set.add(SPLITORRESTRUCT);
        return set;
    }

    @Override
    public void validate() {
        // The option defaults to "true". Any other value, compared without case, skips the whole
        // check.
        String checkSplitOrRestruct = this.getOption().getVariableValue("checkSplitOrRestruct", "true");

        if ("true".equalsIgnoreCase(checkSplitOrRestruct)) {

            for (ExtendedDataEntity extendDataEntity : dataEntities) {
                DynamicObject dataEntity = extendDataEntity.getDataEntity();
                // 是否拆分/改制生成，单据存在该字段时才进行判断
                boolean splitOrRestruct = dataEntity.containsProperty(SPLITORRESTRUCT)
                        && dataEntity.getBoolean(SPLITORRESTRUCT);
                if (splitOrRestruct) {
                    // Each flagged bill gets its own error, and bills without the flag pass
                    // untouched.
                    addErrorMessage(extendDataEntity,
                            ResManager.loadKDString("拆分/改制生成不允许反审核。", "ImMdcInbillUnauditValidator_0", "scmc-im-opplugin", new Object[0]));
                }
            }
        }
    }


}
