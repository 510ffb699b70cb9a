/*
 * Checks each entry row of the bills being validated against its material's shelf-life flag. If
 * the material has shelf-life management on, the row must carry both a production date and an
 * expiry date, or an error naming the row's seq is added. If the flag is off, both dates are
 * cleared in place. The whole check is skipped when the operation option carries the
 * isTransferGenerate variable. Opening bills of four bill types are skipped one bill at a time.
 */
package kd.scmc.im.validator.tpl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 若物料启用保质期管理，则生产日期和到期日期不允许为空；未启用时清空生产日期和到期日期
 *
 */
@SdkDeprecated
public class ShelfLifeDateValidator extends AbstractValidator {

    public void validate() {

        // Only the presence of the variable is tested; its value is never read.
        if (this.getOption() != null && getOption().containsVariable("isTransferGenerate")) {
            return;
        }

        try (TraceSpan span = Tracer.create("ShelfLifeDateValidator", "validate")) {

            int count = 0;
            String eKey = this.getEntityKey();

            for (ExtendedDataEntity entity : dataEntities) {
                DynamicObject billEntity = entity.getDataEntity();

                // 期初单据不校验
                if (("im_saloutbill".equals(eKey) || "im_purinbill".equals(eKey) || "im_ospurinbill".equals(eKey)
                    || "im_purreceivebill".equals(eKey))
                    && billEntity.getBoolean("isinitbill")) {
                    continue;
                }

                DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
                for (DynamicObject row : col) {
                    Date produceDate = row.getDate("producedate");
                    Date expiryDate = row.getDate("expirydate");

                    DynamicObject materialInvInfo = row.getDynamicObject("material");
                    // Rows with no material fall through both branches, so their dates are neither
                    // checked nor cleared.
                    if (materialInvInfo != null && materialInvInfo.getBoolean("enableshelflifemgr")) {
                        if (produceDate == null || expiryDate == null) {
                            String msg = ResManager.loadKDString("第%s行物料已开启保质期管理，生产日期和到期日期不允许为空。",
                                    "ShelfLifeDateValidator_0", "scmc-im-opplugin", new Object[0]);
                            this.addMessage(entity, String.format(msg, row.getInt("seq")), ErrorLevel.Error);
                            // The counter runs across all bills, not per bill. Once the 1000th
                            // error is added, a summary message goes to the current bill and
                            // validate returns, so later rows and bills stay unchecked and their
                            // dates uncleared.
                            if (++count >= 1000) {
                                this.addMessage(entity, ResManager.loadKDString("失败信息过多，无法展示，建议先处理现在的失败原因。",
                                        "ShelfLifeDateValidator_3", "scmc-im-opplugin", new Object[0]));
                                return;
                            }
                        }
                    } else if (materialInvInfo != null && !materialInvInfo.getBoolean("enableshelflifemgr")) {
                        if (produceDate != null || expiryDate != null) {
                            // Clearing changes the row itself, so this validator alters data as
                            // well as reporting. Both dates are cleared together even when only
                            // one of them was set.
                            row.set("producedate", null);
                            row.set("expirydate", null);
                        }

                    }
                }
            }
        }
    }

}
