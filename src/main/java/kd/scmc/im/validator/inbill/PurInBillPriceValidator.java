/*
 * Requires a positive unit price on every non-gift entry of a purchase inbound bill whose
 * inventory scheme is marked as forward-amount. The check runs only while the application-level
 * parameter INV0002 is enabled. It runs inside a trace span and is skipped for operations that
 * carry the ismoperate option. A bill with no inventory scheme is rejected outright, and its
 * entries are not checked.
 */
package kd.scmc.im.validator.inbill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.SystemCallParamHelper;

/**
 * 采购入库单单价校验器
 *
 */
public class PurInBillPriceValidator extends AbstractValidator {

    @Override
    public void validate() {
        // try-with-resources closes the span on every exit, including the early returns.
        try (TraceSpan span = Tracer.create("PurInBillPriceValidator", "validate")) {
            if (!SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "INV0002")) {
                // 参数未启用时不校验
                return;
            }

            // Only the value "true", in any case, skips the check. The default "false" keeps it.
            if ("true".equalsIgnoreCase(this.getOption().getVariableValue("ismoperate", "false"))) {
                // 带有ismoperate标识的操作不校验
                return;
            }

            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject invBill = dataEntity.getDataEntity();
                // 库存事务
                DynamicObject invScheme = invBill.getDynamicObject("invscheme");
                if (invScheme == null) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("库存事务为空，请录入库存事务。", "PurInBillPriceValidator_0",
                                    "scmc-im-opplugin", new Object[0]));
                    // continue moves to the next bill, so checkPrice never runs for a bill whose
                    // scheme is null.
                    continue;
                }
                // 是否前置金额
                if (invScheme.getBoolean("isforwardamount")) {
                    // 校验单价大于0
                    this.checkPrice(dataEntity);
                }
            }
        }
    }

    /**
     * 校验单价
     *
     * @param dataEntity 单据
     */
    private void checkPrice(ExtendedDataEntity dataEntity) {
        DynamicObject invBill = dataEntity.getDataEntity();
        DynamicObjectCollection billEntry = invBill.getDynamicObjectCollection("billentry");
        if (billEntry == null || billEntry.isEmpty()) {
            return;
        }
        // 分录序号
        int index = 0;
        for (DynamicObject entry : billEntry) {
            // index counts from 1 over all entries, gifts included. Reported row numbers follow
            // entry position, not seq.
            index++;
            // 赠品
            boolean isPresent = entry.getBoolean("ispresent");
            if (isPresent) {//如果是赠品，跳过
                continue;
            }
            // 单价
            BigDecimal price = entry.getBigDecimal("price");
            // Zero and negative prices fail. For example, price 0 or -1 gives an error, while 0.01
            // passes.
            if (BigDecimal.ZERO.compareTo(price) >= 0) {
                addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("物料明细第%s行单价需要大于零。",
                                "PurInBillPriceValidator_1",
                                "scmc-im-opplugin", new Object[0]), index));
            }
        }
    }
}
