/*
 * Checks the quantity fields of each other-inbound bill entry on submit and gathers every failing
 * row into one message per bill. Bills without a business type, or with type number 370, are
 * skipped. For type 350, quantity and second-unit quantity may not both be zero. For every other
 * type, quantity and base quantity must both be non-zero.
 */
package kd.scmc.im.validator.inbill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * <p>
 *     其他入库单提交校验
 *
 */
public class OtherInbillSubmitValidator extends AbstractValidator {


    @Override
    public void validate() {
        for (ExtendedDataEntity entity: dataEntities) {
            checkQtyAnd2nd(entity);
        }
    }

    private void checkQtyAnd2nd(ExtendedDataEntity entity){
        DynamicObject bill = entity.getDataEntity();
        DynamicObject biztype = (DynamicObject) bill.get("biztype");
        if(biztype == null){
            return;
        }
        String biztypeNum = biztype.getString("number");
        //业务类型370不做校验
        if("370".equals(biztypeNum)){
            return;
        }
        DynamicObjectCollection col = bill.getDynamicObjectCollection("billentry");
        StringBuilder alertMsg = new StringBuilder();
        // size counts failing rows in the 350 branch only. It makes the prefix text appear once,
        // before the first row tip.
        int size = 0;
        //先在单据级拼接好提示信息，最后一起提示
        for (int i = 0; i < col.size(); i++) {
            DynamicObject row = col.get(i);
            BigDecimal qty = row.getBigDecimal("qty");
            BigDecimal qtyunit2nd = row.getBigDecimal("qtyunit2nd");
            BigDecimal baseqty = row.getBigDecimal("baseqty");
            // 盘盈入库
            if ("350".equals(biztypeNum)) {
                // A row fails only when both are zero. For example, qty 0 with qtyunit2nd 2
                // passes, while qty 0 with qtyunit2nd 0 fails.
                if (qty.compareTo(BigDecimal.ZERO) == 0 && qtyunit2nd.compareTo(BigDecimal.ZERO) == 0) {
                    // Rows are shown counting from 1, so the entry at index 0 appears as row 1.
                    String tip = String.format(ResManager.loadKDString("分录第%s行，数量与辅助数量不可同时为空。",
                            "OtherInbillSubmitValidator_2", "scmc-im-opplugin", new Object[0]), i + 1);
                    if(size==0) {
                        alertMsg.append(ResManager.loadKDString("业务类型为盘盈入库时",
                                "OtherInbillSubmitValidator_1", "scmc-im-opplugin", new Object[0])).
                                append(",");
                    }
                    alertMsg.append(tip);
                    size++;
                }
            } else {
                // A row fails if either field is zero. The label lists whichever fields are zero,
                // joined with '、' when both are.
                if (qty.compareTo(BigDecimal.ZERO) == 0 || baseqty.compareTo(BigDecimal.ZERO) == 0) {
                    StringBuilder msg = new StringBuilder();
                    if (qty.compareTo(BigDecimal.ZERO) == 0) {
                        msg.append(ResManager.loadKDString("数量", "OtherInbillSubmitValidator_3",
                                "scmc-im-opplugin", new Object[0]));
                    }
                    if (baseqty.compareTo(BigDecimal.ZERO) == 0) {
                        if(msg.length() > 0) {
                            msg.append('、');
                        }
                        msg.append(ResManager.loadKDString("基本数量", "OtherInbillSubmitValidator_4",
                                "scmc-im-opplugin", new Object[0]));
                    }
                    // For example, a third row with qty 0 and baseqty 0 yields the row tip for 3,
                    // then both labels, then the closing text.
                    String tip = String.format(ResManager.loadKDString("分录第%s行",
                            "OtherInbillSubmitValidator_7", "scmc-im-opplugin", new Object[0]), i + 1) + "，";
                    String message = String.format(ResManager.loadKDString("不能为空。",
                            "OtherInbillSubmitValidator_6", "scmc-im-opplugin", new Object[0]));
                    alertMsg.append(tip);
                    alertMsg.append(msg);
                    alertMsg.append(message);
                }
            }
        }
        if(alertMsg.length() > 0){
            // Each bill raises at most one error, which holds all of its failing rows in entry
            // order.
            addErrorMessage(entity, alertMsg.toString());
        }
    }
}
