/*
 * Save handling for location transfer bills. When validators are added, it registers the template
 * import validator and runs TransFormBillValidatorPlugin for "save". When the transaction begins,
 * it fills an empty bookdate from biztime. For bills whose billcretype is "1" or "3" it also fills
 * each entry's materialmasterid from the material's masterid and, when missing, settlescurrency
 * from the org's currency. These bills are then passed together to the import handle, and any
 * errors it reports abort the save.
 */
package kd.scmc.im.opplugin.location;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.validator.improt.BillTplImportHandle;
import kd.scmc.im.validator.improt.BillTplImprotValidator;
import kd.scmc.im.validator.improt.ImportHandleUnit;
import kd.scmc.im.validator.plugin.BillTplBaseValidatorPlugin;
import kd.scmc.im.validator.plugin.TransFormBillValidatorPlugin;

public class LocationTransferSaveOP extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);// 模板导入校验
        e.getValidators().add(new BillTplImprotValidator());
        // The template validator gets the event args, the operation key and the bill entity name,
        // and validate is called right here while validators are being added.
        BillTplBaseValidatorPlugin tplValidator = new TransFormBillValidatorPlugin(e, "save", this.billEntityType.getName());
        tplValidator.validate();
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("materialmasterid");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("settlescurrency");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        try (TraceSpan span = Tracer.create("LocationTransferSaveOP", "beginOperationTransaction")) {
            super.beginOperationTransaction(e);
            DynamicObject[] dataEntities = e.getDataEntities();
            // An empty batch returns before any lookup.
            if (dataEntities.length == 0)
                return;
            MainEntityType dataEntityType = (MainEntityType)dataEntities[0].getDataEntityType();
            // findProperty gives null when the entity has no bookdate field, so updateBookDate
            // only runs for bill types that have the field.
            IDataEntityProperty bookDateProp = dataEntityType.findProperty("bookdate");
            List<DynamicObject> improtData = new ArrayList<>(dataEntities.length);
            for (DynamicObject data : dataEntities) {
                String billcretype = data.getString("billcretype");
                if (bookDateProp != null) {
                    updateBookDate(data, bookDateProp);
                }

                // 导入单据数据处理
                if ("1".equals(billcretype) || "3".equals(billcretype)) {
                    // 补全物料主档与结算币别
                    DynamicObjectCollection entrys = data.getDynamicObjectCollection("billentry");
                    for (DynamicObject entry : entrys) {
                        DynamicObject material = entry.getDynamicObject("material");
                        if (material != null) {
                            // The master id is copied only when a material is set, so entries with
                            // no material keep their current materialmasterid.
                            entry.set("materialmasterid", material.getDynamicObject("masterid"));
                        }
                    }
                    DynamicObject settleCurreny = data.getDynamicObject("settlescurrency");
                    if (settleCurreny == null) {
                        // This branch needs the org to be set, and its primary key is read as a
                        // Long to look up the org's currency.
                        Long orgId = (Long)data.getDynamicObject("org").getPkValue();
                        data.set("settlescurrency", CurrencyHelper.getCurrency(orgId));
                    }
                    improtData.add(data);
                }
            }
                // 模板导入保存处理

                if (!improtData.isEmpty()) {
                    // One import handle covers all the bills collected in this batch, so the
                    // errors from every such bill come back together.
                    BillTplImportHandle improtHandle = ImportHandleUnit.getImportHandle(improtData);
                    List<String> errorMsg = improtHandle.getErrorMsg();
                    if (!errorMsg.isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        for (String err : errorMsg) {
                            sb.append(err).append("\r\n");
                        }
                        // The error messages are joined with CRLF into a single exception, which
                        // stops the save for the whole batch.
                        throw new KDBizException(sb.toString());
                    }
                }
        }
    }

    private void updateBookDate(DynamicObject data, IDataEntityProperty bookDateProp) {
        Date bookDate = data.getDate(bookDateProp);
        if (bookDate == null) {
            // Only an empty bookdate is filled. A bill whose biztime is also empty keeps a null
            // bookdate.
            data.set("bookdate", data.getDate("biztime"));
        }
    }
}
