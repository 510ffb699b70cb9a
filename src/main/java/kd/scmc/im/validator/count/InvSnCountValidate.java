/*
 * Checks new serial-number counting bills that have "countsn" set and the "invacc" backup
 * condition. Each row with a serial-enabled material must have as many "subentryentity" rows as
 * the integer part of its "baseqtyacc". All sub-entries are counted here regardless of status, and
 * each mismatched row adds one error message.
 */
package kd.scmc.im.validator.count;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 序列号盘点校验
 *
 */
public class InvSnCountValidate extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> props = super.preparePropertys();
        props.add("backupcondition");
        props.add("schemenumber");
        props.add("baseqtyacc");
        props.add("countsn");
        return props;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.dataEntities) {
            this.validate(entity);
        }
    }

    /**
     * 单据校验方法
     *
     * @param entity
     */
    private void validate(ExtendedDataEntity entity) {
        DynamicObject data = entity.getDataEntity();
        // Bills loaded from the database return at once, so only data that has not been saved yet
        // is checked.
        boolean fromDatabase = data.getDataEntityState().getFromDatabase();
        // 只校验未保存过的单据
        if (fromDatabase) {
            return;
        }
        boolean countsn = data.getBoolean("countsn");
        if (countsn) {
            if ("invacc".equals(data.getString("backupcondition"))) {
                String schemeNumber = data.getString("schemenumber");
                // 检查序列号实盘数量是否合法
                checkSnQty(entity, data.getDynamicObjectCollection("billentry"), schemeNumber);
            }
        }
    }

    /**
     * 检查序列号实盘数量是否合法
     *
     * @param entity
     * @param billEntrys
     * @param schemeNumber
     */
    private void checkSnQty(ExtendedDataEntity entity, DynamicObjectCollection billEntrys, String schemeNumber) {
        for (DynamicObject billEntry : billEntrys) {
            DynamicObject material = billEntry.getDynamicObject("material");
            if (material == null) {
                continue;
            }
            boolean isEnableSerial = material.getBoolean("enableserial");
            if (!isEnableSerial) {
                continue;
            }
            BigDecimal baseQtyAcc = billEntry.getBigDecimal("baseqtyacc");
            DynamicObjectCollection subEntrys = billEntry.getDynamicObjectCollection("subentryentity");
            // intValue truncates: a "baseqtyacc" of 3.7 with 3 sub-entries passes, while 3.0 with
            // 2 sub-entries fails.
            if (subEntrys.size() != baseQtyAcc.intValue()) {
                // The number and name are read through "masterid" on the row's material for the
                // message text.
                String matNum = material.getString("masterid.number");
                String matName = material.getString("masterid.name");
                String errMsg = ResManager.loadKDString("方案编号{0}，物料{1}，{2}，序列号数量{3}和物料数量{4}不一致，不允许启用序列号盘点，请检查数据。",
                        "IM-E-034720", "scmc-im-opplugin", schemeNumber, matNum, matName, subEntrys.size(), baseQtyAcc);
                addErrorMessage(entity, errMsg);
            }
        }
    }
}
