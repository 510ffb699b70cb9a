/*
 * Checks quantities on each entry row of an other-outbound bill at submit and adds at most one
 * combined error per bill. Bills with no business type, or with type number "380", are skipped.
 * For type "351", a row fails only when qty and qtyunit2nd are both zero. For every other type, a
 * row fails when qty or baseqty is zero, and the message names whichever fields are zero. The
 * messages for all failing rows are appended into one string.
 */
package kd.scmc.im.validator.outbill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 其他出库单：提交校验器
 */
public class OtherOutbillSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.dataEntities) {
            checkQtyAnd2nd(entity);
        }
    }

    private void checkQtyAnd2nd(ExtendedDataEntity entity) {
        /*
         * 校验规则： 其他业务类型时，数量和基本数量均不可为0; 盘亏业务类型时，数量和辅助数量不可同时为0
         */
        DynamicObject bill = entity.getDataEntity();
        // The business type is a referenced object, and its "number" chooses the rule set.
        DynamicObject biztype = (DynamicObject) bill.get("biztype");
        if (biztype == null) {
            return;
        }
        String biztypeNum = biztype.getString("number");
        // 业务类型380不需要校验
        if ("380".equals(biztypeNum)) {
            return;
        }
        DynamicObjectCollection col = bill.getDynamicObjectCollection("billentry");
        StringBuilder alertMsg = new StringBuilder();
        int size = 0;
        // i is zero-based, so messages use i + 1 as the row number the user sees.
        for (int i = 0; i < col.size(); i++) {
            DynamicObject row = col.get(i);
            BigDecimal qty = row.getBigDecimal("qty");
            BigDecimal qtyunit2nd = row.getBigDecimal("qtyunit2nd");
            BigDecimal baseqty = row.getBigDecimal("baseqty");
            // For "351", both quantities must be zero before the row fails; one non-zero value is
            // enough to pass.
            if ("351".equals(biztypeNum)) {
                if (qty.compareTo(BigDecimal.ZERO) == 0 && qtyunit2nd.compareTo(BigDecimal.ZERO) == 0) {
                    String tip = String.format(ResManager.loadKDString("分录第%s行，数量与辅助数量不可同时为空。",
                            "OtherOutbillSubmitValidator_2", "scmc-im-opplugin"), i + 1);
                    // The header naming this business type is written only once, before the first
                    // failing row; size counts the failing rows.
                    if (size == 0) {
                        alertMsg.append(ResManager.loadKDString("业务类型为盘亏出库时", "OtherOutbillSubmitValidator_1", "scmc-im-opplugin"))
                            .append("，");
                    }
                    size++;
                    alertMsg.append(tip);
                }
            } else {
                // Here either zero fails the row. msg gathers the field names, joined by "、" when
                // both are zero; a first row with both zero yields row 1, "数量、基本数量", then the
                // "cannot be empty" text.
                if (qty.compareTo(BigDecimal.ZERO) == 0 || baseqty.compareTo(BigDecimal.ZERO) == 0) {
                    StringBuilder msg = new StringBuilder();
                    if (qty.compareTo(BigDecimal.ZERO) == 0) {
                        msg.append(ResManager.loadKDString("数量", "OtherOutbillSubmitValidator_3", "scmc-im-opplugin"));
                    }
                    if (baseqty.compareTo(BigDecimal.ZERO) == 0) {
                        if (msg.length() > 0) {
                            msg.append('、');
                        }
                        msg.append(ResManager.loadKDString("基本数量", "OtherOutbillSubmitValidator_4", "scmc-im-opplugin"));
                    }
                    String tip = String.format(ResManager.loadKDString("分录第%s行", "OtherOutbillSubmitValidator_5", "scmc-im-opplugin"),
                        i + 1);
                    String message =
                        String.format(ResManager.loadKDString("不能为空。", "OtherOutbillSubmitValidator_6", "scmc-im-opplugin"));
                    // Row label, a comma, the field names and the suffix are appended in that
                    // order; rows are not otherwise separated.
                    alertMsg.append(tip).append(",");
                    alertMsg.append(msg);
                    alertMsg.append(message);
                }
            }
        }
        // A bill gets an error only if some row failed.
        if (alertMsg.length() > 0) {
            this.addErrorMessage(entity, alertMsg.toString());
        }
    }
}
