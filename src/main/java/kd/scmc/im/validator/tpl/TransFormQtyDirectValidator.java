/*
 * Rejects form-conversion bills where an entry row's quantity and any of its afterentity sub-row
 * quantities point in opposite directions. validate hands each bill to checkQtyDirect, which walks
 * every billentry row and then every afterentity row beneath it. Each mismatching pair adds one
 * error, and its wording depends on whether the bill type is assembly, disassembly or another
 * conversion bill.
 */
package kd.scmc.im.validator.tpl;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 形态转换类单据，校验分录“数量”在转换前后的正负方向应一致 <br>
 * 按单据类型区分组装单、拆卸单的提示信息
 *
 */
public class TransFormQtyDirectValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // Adds qty, seq and qty1 to the properties loaded before validation, so the row reads
        // below find these fields filled.
        Set<String> props = super.preparePropertys();
        props.add("qty");
        props.add("seq");
        props.add("qty1");
        return props;
    }

    @Override
    public void validate() {

        for (ExtendedDataEntity entity : dataEntities) {
            checkQtyDirect(entity);
        }
    }

    /**
     * 分录“数量”在转换前后的正负方向应一致
     *
     * @param entity 数据包
     */
    private void checkQtyDirect(ExtendedDataEntity entity) {

        DynamicObject billEntity = entity.getDataEntity();

        String formId = billEntity.getDataEntityType().getName();

        DynamicObjectCollection cols = billEntity.getDynamicObjectCollection("billentry");

        if (cols == null || cols.isEmpty()) {
            return;
        }

        for (DynamicObject row : cols) {

            DynamicObjectCollection afterEntries = row.getDynamicObjectCollection("afterentity");

            int seq = row.getInt("seq");
            // 数量为空时按0处理
            BigDecimal qty = row.getBigDecimal("qty");
            qty = qty == null ? BigDecimal.ZERO : qty;

            // 校验转换后各行数量与转换前数量的正负方向是否一致
            for (DynamicObject afterEntry : afterEntries) {

                BigDecimal afterQty = afterEntry.getBigDecimal("qty1");
                afterQty = afterQty == null ? BigDecimal.ZERO : afterQty;
                // The sign test is |qty+after| = |qty|+|after|, which holds exactly when both are
                // non-negative or both non-positive, so a zero on either side always passes. For
                // example, qty 5 with after -3 gives |2| = 2 against 8, an error; qty 5 with after
                // 3 gives 8 = 8, no error.
                if (qty.add(afterQty).abs().compareTo(qty.abs().add(afterQty.abs())) != 0) {
                    // "IM-W-462834" 提示： 分录第{0}行的“数量”在转换前后的正负方向应一致，请修改。
                    String msg = ResManager.loadKDString("分录第{0}行的“数量”在转换前后的正负方向应一致，请修改。", "IM-W-462834", "scmc-im-opplugin", seq);
                    // The generic message is replaced only for the two named bill types; any other
                    // bill keeps it.
                    if ("im_assembbill".equals(formId)) {
                        // "IM-W-727767" 提示：分录第{0}行的“数量”在组装前后的正负方向应一致，请修改。
                        msg = ResManager.loadKDString("分录第{0}行的“数量”在组装前后的正负方向应一致，请修改。", "IM-W-727767", "scmc-im-opplugin", seq);
                    } else if ("im_disassemblebill".equals(formId)) {
                        // "IM-W-422507"提示：分录第{0}行的“数量”在拆卸前后的正负方向应一致，请修改。
                        msg = ResManager.loadKDString("分录第{0}行的“数量”在拆卸前后的正负方向应一致，请修改。", "IM-W-422507", "scmc-im-opplugin", seq);
                    }
                    // One error is added per mismatching sub-row, so one entry row can produce
                    // several messages with the same seq.
                    this.addMessage(entity, msg, ErrorLevel.Error);
                }
            }
        }

    }

}
