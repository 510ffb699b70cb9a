/*
 * For each bill entry row, checks its "afterentity" subentries: when a subentry's material has
 * shelf-life management on, both the production date and the expiry date must be set. When it is
 * off, any dates present are cleared. Failing subentry sequence numbers are gathered into one
 * error per entry row. Checking stops once 1000 such errors have been added across the batch.
 */
package kd.scmc.im.validator.tpl;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 简介：物料工序-成品增加保质期校验
 * 物料开启保质期管理时，生产日期和到期日期都不允许为空
 * 
 */
public class ShelfLifeDateAfterEntryValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Counts error messages across all bills, not per bill.
        int count = 0;
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject billEntity = entity.getDataEntity();
            DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
            for (DynamicObject row : col) {
                DynamicObjectCollection afterEntries = row.getDynamicObjectCollection("afterentity");
                // A LinkedHashSet keeps the sequence numbers in row order; its toString puts them
                // in the message, for example "[2, 5]".
                Set<Integer> sets = new LinkedHashSet<>();
                // Localized display names of the entry and subentry types are used to name them in
                // the message.
                String entryName = col.getDynamicObjectType().getDisplayName().getLocaleValue();
                String afterEntryName = afterEntries.getDynamicObjectType().getDisplayName().getLocaleValue();
                for (DynamicObject afterEntry : afterEntries) {
                    Date produceDate = afterEntry.getDate("producedate1");
                    Date expiryDate = afterEntry.getDate("expirydate1");
                    DynamicObject materialInvInfo = afterEntry.getDynamicObject("material1");
                    // Subentries without a material are neither checked nor cleared.
                    if (materialInvInfo == null) {
                        continue;
                    }
                    if (materialInvInfo.getBoolean("enableshelflifemgr")) {
                        // 开启保质期时，生产日期与到期日期，都不能为空
                        if (produceDate == null || expiryDate == null) {
                            sets.add(afterEntry.getInt("seq"));
                        }
                    }
                    // 未开启保质期时，清空生产日期与到期日期
                    else if (produceDate != null || expiryDate != null) {
                        // Both dates are cleared together, even when only one of them was set.
                        afterEntry.set("producedate1", null);
                        afterEntry.set("expirydate1", null);
                    }
                }
                if (sets.size() != 0) {
                    String msg = ResManager.loadKDString(
                            "%1$s第%2$s行分录中，%3$s物料第%4$s行已开启保质期管理，生产日期和到期日期不允许为空。",
                            "ShelfLifeDateAfterEntryValidator_4", "scmc-im-opplugin");
                    addMessage(entity, String.format(msg, entryName, row.getInt("seq"), afterEntryName, sets),
                            ErrorLevel.Error);
                    // On the 1000th error a notice is added and validate returns, so later rows
                    // and bills are neither checked nor cleared.
                    if (++count >= 1000) {
                        addMessage(entity, ResManager.loadKDString("失败信息过多，无法展示，建议先处理现在的失败原因。",
                                "ShelfLifeDateAfterEntryValidator_2", "scmc-im-opplugin"));
                        return;
                    }
                }
            }
        }
    }
}
