/*
 * Handles submit for other inbound bills. For each bill that passed validation, it saves the
 * bill's lot numbers and then resets every entry's remaining returnable quantities from that
 * entry's quantity and base quantity. onPreparePropertys makes sure the supplier and the two
 * remaining-return fields are loaded.
 */
package kd.scmc.im.opplugin.inbill;

import java.math.BigDecimal;
import java.util.List;

import kd.bd.sbd.business.helper.LotHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public class OtherInBillSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Only bills that passed validation are processed; rejected bills keep their current
        // values.
        List<ExtendedDataEntity> list = e.getValidExtDataEntities();
        for(ExtendedDataEntity ee:list){
            DynamicObject entity=ee.getDataEntity();
            // Lot numbers are saved for the whole bill before its entries are updated.
            LotHelper.saveLotNumber(entity);
            DynamicObjectCollection entry = entity.getDynamicObjectCollection("billentry");
            BigDecimal baseQty=null;
            BigDecimal qty=null;
            for (DynamicObject row : entry) {
                qty = row.getBigDecimal("qty");
                baseQty = row.getBigDecimal("baseqty");
                // Overwritten on every submit, so qty 10 and baseqty 20 give remainreturnqty 10
                // and remainreturnbaseqty 20; a null quantity is copied as null.
                row.set("remainreturnqty",qty);
                row.set("remainreturnbaseqty",baseQty);
            }
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("supplier");
        // Loading the remaining-return fields lets the values set before the transaction stay on
        // the loaded entries.
        e.getFieldKeys().add("billentry.remainreturnqty");
        e.getFieldKeys().add("billentry.remainreturnbaseqty");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }


}
