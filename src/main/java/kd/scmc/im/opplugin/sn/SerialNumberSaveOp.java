/*
 * Keeps serial-number relation data in step with inventory bills as they are saved. The shared
 * isFromDataBase field is set from the first bill in onAddValidators and again in
 * beforeExecuteOperationTransaction. endOperationTransaction uses it to choose between two service
 * calls: one deletes surplus bill-to-serial relations, and the other carries serial numbers over.
 * A row counts only when its material has enableserial set. Assembly, adjustment and disassembly
 * bills also scan their afterentity sub-rows, and they skip both the carry step and the copy step.
 */
package kd.scmc.im.opplugin.sn;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.SerialNumberHelper;
import kd.scmc.im.consts.InvBillConst;
import kd.scmc.im.validator.tpl.SerialNumberSaveValidator;
import kd.sdk.annotation.SdkDeprecated;

/**
 * SN校验通过后，保存时需将SN载入到SN管理表
 */
@SdkDeprecated
public class SerialNumberSaveOp extends AbstractOperationServicePlugIn {

    /**
     * 判断操作对象是否从数据库中获得
     */
    private boolean isFromDataBase = true;

    /**
     * Loads the accounting selectors, the sub-row fields under their suffixed keys, the audit
     * date, and the row and sub-row sequence numbers that the later steps read.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        InvBillConst.getSelectorListForAcc().forEach(field -> e.getFieldKeys().add(field));
        getSubEntryList().forEach(field -> e.getFieldKeys().add(field));
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("billentry.seq");
        e.getFieldKeys().add("billentry.afterentity.seq");

    }

    /**
     * 这里补充子单据体中的字段
     */
    public static List<String> getSubEntryList() {
        // A fresh list is built on every call, so the suffix is never added twice; Arrays.asList
        // gives a fixed-size list, but set is allowed.
        List<String> selectors = Arrays.asList("ownertype", "owner", "keepertype", "keeper", "invstatus", "invtype",
                "material", "auxpty", "warehouse", "location", "lot", "lotnumber", "producedate", "expirydate",
                "project", "baseunit", "baseqty", "qty", "unit2nd", "qtyunit2nd", "entrycomment");

        // Each name is replaced in place by the same name plus "1". indexOf finds the slot of the
        // name being visited, so "material" at index 6 becomes "material1", the key read from
        // sub-rows in endOperationTransaction.
        selectors.forEach(field -> {
            selectors.set(selectors.indexOf(field), field + "1");
        });
        return selectors;
    }

    @SdkDeprecated
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // An empty batch adds no validator and leaves isFromDataBase as it was, which is true on a
        // new instance.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // The first bill's state stands for the whole batch, and the serial number validator is
        // added only for bills loaded from the database.
        isFromDataBase = dataEntities[0].getDataEntityState().getFromDatabase();
        if (isFromDataBase) {
            e.addValidator(new SerialNumberSaveValidator());
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        isFromDataBase = e.getDataEntities()[0].getDataEntityState().getFromDatabase();
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] entities = e.getDataEntities();
        for (DynamicObject bill : entities) {
            // Stamps the current user's id and the current time on every bill inside the
            // transaction, so both are written with the save.
            bill.set("lastupdateuser", UserServiceHelper.getCurrentUser("id"));
            bill.set("lastupdatetime", new Date());
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();

        if (entities == null || entities.length == 0) {
            return;
        }
        // The bill type of the first bill is used for the whole batch.
        String billtype = entities[0].getDataEntityType().getName();
        boolean isHasSubEntry = false;
        if ("im_assembbill".equals(billtype) || "im_adjustbill".equals(billtype)
                || "im_disassemblebill".equals(billtype)) {
            isHasSubEntry = true;
        }
        Set<Object> ids = new HashSet<>(16);
        Set<Object> entryIds = new HashSet<>(16);
        DynamicObject material = null;
        for (DynamicObject entity : entities) {
            // Every bill id is collected, but a row or sub-row id is collected only when its
            // material is set and has enableserial true; all ids are stored as strings.
            ids.add(entity.getPkValue().toString());
            DynamicObjectCollection billentries = entity.getDynamicObjectCollection("billentry");
            for (DynamicObject billentry : billentries) {
                material = billentry.getDynamicObject("material");
                if (material != null && material.getBoolean("enableserial")) {
                    entryIds.add(billentry.getPkValue().toString());
                }
                if (isHasSubEntry) {
                    DynamicObjectCollection subentries = billentry.getDynamicObjectCollection("afterentity");
                    for (DynamicObject subentry : subentries) {
                        DynamicObject submaterial = subentry.getDynamicObject("material1");
                        if (submaterial != null && submaterial.getBoolean("enableserial")) {
                            entryIds.add(subentry.getPkValue().toString());
                        }
                    }
                }
            }
        }
        // Bills loaded from the database get deleteSurplusRelation with the bill type, bill ids
        // and serial row ids. Other bills get carryingSerialNumber, unless their type has
        // sub-rows.
        if (isFromDataBase) {
            DispatchServiceHelper.invokeBizService("scmc", "sbs", "BillSNRelationService", "deleteSurplusRelation",
                    new Object[] { billtype, ids, entryIds });
        } else if (!isHasSubEntry) { // assemb不走这个逻辑
            if (entities == null || entities.length == 0) {
                return;
            }
            DispatchServiceHelper.invokeBizService("scmc", "sbs", "CarryingSerialNumberService",
                    "carryingSerialNumber", new Object[] { entities });
        }
        // Runs after either branch, but only when at least one serial row was found and the type
        // has no sub-rows.
        if (entryIds.size() > 0 && !isHasSubEntry) {
            SerialNumberHelper.copySerialnumToRel(entities, "billentry");
        }
    }
}
