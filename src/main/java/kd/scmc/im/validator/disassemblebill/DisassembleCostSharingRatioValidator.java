/*
 * For each billentry row of a disassembly bill, sums costshareratio over its afterentity rows and
 * adds an error naming that row's 1-based position when the total is neither 0 nor 100.
 */
package kd.scmc.im.validator.disassemblebill;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.im.consts.BigDecimalConstants;

/**
 * <p>
 * 拆卸后物料明细，“成本分摊比例%”合计既不等于0也不等于100时报错。
 * </p>
 *
 */
public class DisassembleCostSharingRatioValidator extends AbstractValidator {

    /**
     * Adds billentry to the properties loaded for validation, so the entry and its after-rows are
     * available in validate.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> properSet = super.preparePropertys();
        properSet.add("billentry");
        return properSet;
    }

    /**
     * 校验
     *
     */
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            checkCostSharingRatio(dataEntity);
        }
    }

    /**
     *
     * <p>
     * 验证“成本分摊比例”合计是否等于0或100%
     * 明细分录为空时不进行校验
     * 明细分录成本分摊比例合计既不等于0也不等于100%则报错
     * </p>
     *
     * @param entity
     */
    private void checkCostSharingRatio(ExtendedDataEntity entity) {
        DynamicObject dataEntity = entity.getDataEntity();
        DynamicObjectCollection billEntry = dataEntity.getDynamicObjectCollection("billentry");
        if (billEntry.isEmpty()) {
            return;
        }

        for (int i = 0; i < billEntry.size(); i++) {
            DynamicObject row = billEntry.get(i);
            DynamicObjectCollection afterEntrys = row.getDynamicObjectCollection("afterentity");
            // A row with no after-rows is skipped; its sum would be 0 and pass in any case.
            if (afterEntrys.isEmpty()) {
                continue;
            }

            // 成本分摊比例合计
            BigDecimal sum = BigDecimalConstants.ZERO;
            // Null ratios are skipped, so they count as zero. Example: 30, 70 and null give 100
            // and pass; 30 and 60 give 90 and report row i+1.
            for (DynamicObject afterEntry : afterEntrys) {
                BigDecimal costRatio = afterEntry.getBigDecimal("costshareratio");
                if (costRatio != null) {
                    // Later, compareTo ignores scale, so a total of 100.00 matches ONEHUNDRED.
                    sum = sum.add(costRatio);
                }
            }

            // 不== 0也不== 100
            if (sum.compareTo(BigDecimalConstants.ZERO) != 0 && sum.compareTo(BigDecimalConstants.ONEHUNDRED) != 0) {
                // 拆卸前物料明细第{0}行的拆卸后物料明细，“成本分摊比例%”合计不等于0或者100，请修改。
                this.addErrorMessage(entity,
                    ResManager.loadKDString("拆卸前物料明细第{0}行的拆卸后物料明细，“成本分摊比例%”合计不等于0或者100，请修改。",
                        "IM-E-022411", "scmc-im-opplugin", i + 1));
            }
        }

    }

}
