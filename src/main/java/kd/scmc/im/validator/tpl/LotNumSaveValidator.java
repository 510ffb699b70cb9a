/*
 * Checks lot-number fields on bill entry rows: when a row's material has lot management on, the
 * lot number must be non-blank, and when it is off, any lot number is cleared. validate walks each
 * bill and calls validLotnumEmpty for every row, which both reports errors and writes the trimmed
 * or cleared value back to the row. For transfer bills of type "B", the incoming lot field is
 * checked in a second pass. That pass uses the receiving org's own inventory settings, which
 * getMaterialInvMap builds from getMaterialInvs.
 */
package kd.scmc.im.validator.tpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 简介：批号为空校验
 * 
 */
@SdkDeprecated
public class LotNumSaveValidator extends AbstractValidator {
	
    @Override
    public void validate() {
        // 选项中带有isTransferGenerate标识时不校验批号
        if (this.getOption() != null && this.getOption().containsVariable("isTransferGenerate")) {
            return;
        }
    	// The try-with-resources closes the trace span on every exit, including the early return
    	// when no type "B" transfer bill exists.
    	try (TraceSpan span = Tracer.create("LotNumSaveValidator", "validate")) {
            String eKey = this.getEntityKey();
            // This label goes into error messages; transfer bills call the main lot field the
            // outgoing lot number, and other bills use the plain lot-number label.
            String lotName = "im_transdirbill".equals(eKey) ? ResManager.loadKDString("调出批号",
                    "LotNumSaveValidator_0", "scmc-im-opplugin") : ResManager.loadKDString("批号",
                            "LotNumSaveValidator_1", "scmc-im-opplugin");
            // Maps org id to the material master ids whose inventory settings are needed; it is
            // filled only from transfer bills of type "B".
            Map<Long, Set<Long>> orgAndMatMaps = new HashMap<>(dataEntities.length);
            for (ExtendedDataEntity entity : dataEntities) {
                DynamicObject billEntity = entity.getDataEntity();
                // For these four entity keys, initial bills are skipped entirely, so their lot
                // numbers are neither checked nor cleared.
                if (("im_saloutbill".equals(eKey) || "im_purinbill".equals(eKey) || "im_ospurinbill".equals(eKey)
                        || "im_purreceivebill".equals(eKey)) && billEntity.getBoolean("isinitbill")) {
                    continue;
                }
                DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
                // Non-transfer bills get a null type, so neither the "A" nor the "B" branch below
                // applies to them.
                String transType = "im_transdirbill".equals(eKey) ? billEntity.getString("transtype") : null;
                if ("B".equals(transType)) {
                    DynamicObject inOrg = billEntity.getDynamicObject("org");
                    if (inOrg != null) {
                        Set<Long> mIds = orgAndMatMaps.computeIfAbsent((Long)billEntity
                                .getDynamicObject("org").getPkValue(), v -> new HashSet<>());
                        for (DynamicObject row : col) {
                            // Master ids are collected because the inventory records are queried
                            // and grouped by masterid, not by material id.
                            mIds.add(row.getLong("material.masterid.id"));
                        }
                    }
                }
                // Every row is judged against the material's own enablelot flag; for type "A" the
                // incoming lot field uses that same flag, so it needs no second pass.
                for (DynamicObject row : col) {
                    boolean enableLot = row.getBoolean("material.enablelot");
                    validLotnumEmpty(entity, col, row, "lotnumber", lotName, enableLot);
                    if ("A".equals(transType)) {
                        validLotnumEmpty(entity, col, row, "inlotnumber", ResManager.loadKDString("调入批号",
                                "LotNumSaveValidator_5", "scmc-im-opplugin"), enableLot);
                    }
                }
            }
            // Skips the inventory query when no type "B" transfer bill supplied any org.
            if (orgAndMatMaps.isEmpty()) {
                return;
            }
            
            // Keys have the form orgId_masterId, for example org 100 and master 200 give
            // "100_200".
            Map<String, DynamicObject> matInvMap = this.getMaterialInvMap(orgAndMatMaps);
            // 直接调拨单调入批号校验
            if ("im_transdirbill".equals(eKey)) {
                for (ExtendedDataEntity entity : dataEntities) {
                    DynamicObject billEntity = entity.getDataEntity();
                    String transType = billEntity.getString("transtype");
                    // Type "A" rows were already fully checked in the first loop.
                    if ("A".equals(transType)) {
                        continue;
                    }
                    DynamicObject inOrg = billEntity.getDynamicObject("org");
                    if (inOrg != null) {
                        Long orgId = (Long)inOrg.getPkValue();
                        DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
                        for (DynamicObject row : col) {
                            DynamicObject matInv = matInvMap.get(orgId + "_" + row.getLong("material.masterid.id"));
                            // A row whose org/material pair has no enabled, audited inventory
                            // record is skipped, so its incoming lot field is left as it is.
                            if (matInv != null) {
                                validLotnumEmpty(entity, col, row, "inlotnumber", ResManager.loadKDString("调入批号",
                                        "LotNumSaveValidator_5", "scmc-im-opplugin"), matInv.getBoolean("enablelot"));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取组织及物料的库存信息
     * 
     * @param orgAndMatMaps
     * @return
     */
    private Map<String, DynamicObject> getMaterialInvMap(Map<Long, Set<Long>> orgAndMatMaps) {
        Map<String, DynamicObject> matInvMap = new HashMap<>(16);
        Set<Entry<Long, Set<Long>>> orgAndMatEntrys = orgAndMatMaps.entrySet();
        for (Entry<Long, Set<Long>> orgAndMatEntry : orgAndMatEntrys) {
            Long orgId = orgAndMatEntry.getKey();
            Set<Long> matIds = orgAndMatEntry.getValue();
            // Loads one org's inventory records at a time, grouped by master id, because the
            // base-data filter depends on the org.
            Map<Object, Set<DynamicObject>> materialInvs = this.getMaterialInvs(orgId, matIds);
            // When one master id has several records, the one whose ctrlstrategy equals "7" is
            // preferred.
            String privateCtrlStrategy = "7";
            Set<Entry<Object, Set<DynamicObject>>> matInvEntrys = materialInvs.entrySet();
            for (Entry<Object, Set<DynamicObject>> matInvEntry : matInvEntrys) {
                Long masterId = (Long)matInvEntry.getKey();
                Set<DynamicObject> materialinventory = matInvEntry.getValue();
                // This is the fallback when no record has that strategy: whichever element the
                // HashSet iterator yields first, which follows no fixed order.
                DynamicObject materialInfo = materialinventory.iterator().next();
                for (DynamicObject dynamicObject : materialinventory) {
                    String ctrlStrategy = dynamicObject.getString("ctrlstrategy");
                    if (privateCtrlStrategy.equals(ctrlStrategy)) {
                        materialInfo = dynamicObject;
                        break;
                    }
                }
                // The org id in the key keeps the same material under different orgs apart.
                matInvMap.put(orgId + "_" + masterId, materialInfo);
            }
        }
        return matInvMap;
    }
    
    /**
     * 校验批号是否为空
     * 
     * @param entity
     * @param col
     * @param row
     * @param lotnumCol
     * @param lotName
     * @param enableLot
     */
    private void validLotnumEmpty(ExtendedDataEntity entity, DynamicObjectCollection col, DynamicObject row, String lotnumCol,
            String lotName, boolean enableLot) {
        // 批号值
        String lotNum = row.getString(lotnumCol);
        // Only for purchase receipt bills, an inventory scheme flagged isnotupdate lets an empty
        // lot number pass without an error.
        boolean isNotUpdate = false;
        String formId = entity.getDataEntity().getDataEntityType().getName();
        if ("im_purreceivebill".equals(formId)) {
            DynamicObject invscheme = (DynamicObject)entity.getValue("invscheme");
            if (invscheme != null) {
                isNotUpdate = invscheme.getBoolean("isnotupdate");
            }
        }
        if (enableLot) {
            lotNum = lotNum.replaceAll("　", " ").trim();
            if (StringUtils.isEmpty(lotNum) && !isNotUpdate) {
                String msg = ResManager.loadKDString("第%1s行物料已开启批号管理，%2s不允许为空。",
                        "LotNumSaveValidator_6", "scmc-im-opplugin");
                addMessage(entity, String.format(msg, row.getInt("seq"), lotName),
                        ErrorLevel.Error);
            }
            else {
                // The trimmed value is written back; when isnotupdate allowed an empty lot number,
                // the row gets the empty string.
                row.set(lotnumCol, lotNum);
            }
        }
        else {
            lotNum = lotNum.replaceAll("　", " ").trim();
            // A blank value is left untouched, and only real content is cleared.
            if (!StringUtils.isEmpty(lotNum)) {
                row.set(lotnumCol, "");
            }
        }
    }

    /**
     * 获取物料库存信息
     * 
     * @param orgId
     * @param matIds
     * @return
     */
    private Map<Object, Set<DynamicObject>> getMaterialInvs(Long orgId, Set<Long> matIds) {
        Map<Object, Set<DynamicObject>> masterIdToInvsMap = new HashMap<>(matIds.size());
        // An empty set returns an empty map without querying.
        if (matIds.isEmpty()) {
            return masterIdToInvsMap;
        }
        QFilter enableF = new QFilter("enable", "=", true);
        QFilter auditF = new QFilter("status", "=", "C");
        // Restricts the records to those the org may use under base-data sharing.
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", orgId);
        // Only enablelot, ctrlstrategy and masterid are loaded; the result is keyed by record
        // primary key, so it is regrouped below.
        Map<Object, DynamicObject> materialInventory = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo",
                "enablelot,ctrlstrategy,masterid",
                new QFilter[] {new QFilter("masterid", "in", matIds), baseDataFilter, enableF, auditF});
        for (DynamicObject materialInv : materialInventory.values()) {
            // The key is an Object here; getMaterialInvMap casts it to Long.
            Object masterId = materialInv.get("masterid.id");
            Set<DynamicObject> set = masterIdToInvsMap.computeIfAbsent(masterId, key -> {
                return new HashSet<>();
            });
            set.add(materialInv);
        }
        return masterIdToInvsMap;
    }

}
