package kd.scmc.im.validator.adjustbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.scmc.im.validator.general.LocationMustInputValidator;

/**
 * 转换后分录仓位必录性校验（afterentity）
 * <p>
 * The location rule of LocationMustInputValidator on the after rows: each entry row's after rows
 * are checked as the entry of a bill of their own, and the messages go to the bill. The row
 * numbers count within the after rows of that entry row.
 */
public class AdjustLocationMustInputValidator extends LocationMustInputValidator {

    public AdjustLocationMustInputValidator(String warehouse, String location) {
        super(warehouse, location);
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] bills = this.dataEntities;
        try {
            for (ExtendedDataEntity bill : bills) {
                DynamicObject invBill = bill.getDataEntity();
                for (DynamicObject entry : invBill.getDynamicObjectCollection("billentry")) {
                    // 以转换后分录作为单据分录校验
                    DynamicObject afterBill = new DynamicObject(invBill.getDynamicObjectType());
                    afterBill.set("id", invBill.getPkValue());
                    afterBill.getDynamicObjectCollection("billentry")
                            .addAll(entry.getDynamicObjectCollection("afterentity"));
                    this.dataEntities = new ExtendedDataEntity[] {
                            new ExtendedDataEntity(afterBill, bill.getDataEntityIndex(), bill.getRowIndex())};
                    super.validate();
                }
            }
        } finally {
            this.dataEntities = bills;
        }
    }
}
