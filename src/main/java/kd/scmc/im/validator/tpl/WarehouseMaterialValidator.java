/*
 * Checks that the materials on stock bills lie within the material scope and the stock keeper
 * management range set for each bill's organization. validate first calls loadParamMap to fill the
 * two per-organization maps, then runs both checks on every bill that has an organization. The
 * maps must be loaded before either check reads them. Each check gets a per-row result map from
 * InvBizDataCtrlHelper and adds a message for each material mapped to false. For conversion bills,
 * each row's afterentity sub-rows are checked the same way.
 */
package kd.scmc.im.validator.tpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterReader;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.datactrl.DataCtrlSchemeResultHandle;
import kd.scmc.im.business.helper.datactrl.InvBizDataCtrlHelper;
import kd.scmc.im.business.helper.datactrl.MaterielIsolateResultHandle;
import kd.scmc.im.business.helper.datactrl.MaterielScopeResultHandle;
import kd.scmc.im.business.helper.datactrl.QualifiedMaterielIsolateResultHandle;
import kd.scmc.im.business.helper.datactrl.QualifiedMaterielScopeResultHandle;
import kd.scmc.im.business.helper.datactrl.UnQualifiedMaterielIsolateResultHandle;
import kd.scmc.im.business.helper.datactrl.UnQualifiedMaterielScopeResultHandle;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 库存单据物料范围校验器 <br>
 *
 */
@SdkDeprecated
public class WarehouseMaterialValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(WarehouseMaterialValidator.class);

    /**
     * 组织对应的物料范围参数
     */
    private Map<Long, Object> materialScopeMap = new HashMap<>(16);
    /**
     * 物料组部门管理范围参数
     */
    private Map<Long, Boolean> materialIsolateMap = new HashMap<>(16);

    @Override
    public void validate() {
        try (TraceSpan span = Tracer.create("WarehouseMaterialValidator", "validate")) {
            // 加载参数值到Map中
            loadParamMap();
            // A bill with no organization gets neither check and no message.
            for (ExtendedDataEntity entity : dataEntities) {
                DynamicObject billEntity = entity.getDataEntity();
                DynamicObject org = billEntity.getDynamicObject("org");
                if (org != null) {
                    // 检查物料范围
                    checkMaterialScope(entity);
                    // 物料组部门管理范围校验
                    checkMaterialIsolate(entity);
                }
            }
        } catch (Exception e) {
            // Because the exception is only logged, any failure while loading parameters or
            // checking leaves just the messages added so far, and the validation itself does not
            // fail.
            log.error("库存单据物料范围校验发生异常", e);
        }
    }

    /**
     * 是否转换类单据
     */
    private boolean isTransBill() {
        // Uses the validator's entity key rather than the bill's own type name. Only these three
        // bill types also get their afterentity sub-rows checked.
        String entityName = this.entityKey;
        return entityName.equals("im_assembbill") || entityName.equals("im_disassemblebill")
            || entityName.equals("im_adjustbill");
    }

    /**
     * 物料组部门管理范围校验
     */
    private void checkMaterialIsolate(ExtendedDataEntity entity) {
        DynamicObject billEntity = entity.getDataEntity();
        Long orgId = billEntity.getLong("org.id");
        // An organization missing from the map defaults to no isolation check. loadParamMap seeds
        // every bill organization with false and reads the real flag only for the submit
        // operation, so other operations always return here.
        Boolean isolate = materialIsolateMap.getOrDefault(orgId, Boolean.FALSE);
        if (!isolate) {
            // 不进行管理
            return;
        }

        // The localized display name of the entry type fills the first placeholder of the message.
        String entryDisplayName = billEntity.getDynamicObjectCollection("billentry").getDynamicObjectType().getDisplayName().getLocaleValue();

        DynamicObjectCollection entryRows = billEntity.getDynamicObjectCollection("billentry");
        boolean isTransBill = isTransBill();

        // The result is keyed first by the row's zero-based index as a long, then by material
        // master id. A material is reported only when its entry exists and is false, so rows or
        // materials absent from the map pass.
        Map<Long, Map<Long, Boolean>> checkResultMap = InvBizDataCtrlHelper.buildLimitHelper(getMaterielIsolateResultHandle())
                .checkData(entryRows, billEntity.getDataEntityType().getName(), "billentry.material.masterid");
        for (int entryRowIdx = 0; entryRowIdx < entryRows.size(); entryRowIdx++) {
            DynamicObject entryRow = entryRows.get(entryRowIdx);
            Map<Long, Boolean> idKeyMap = checkResultMap.get((long) entryRowIdx);
            DynamicObject materialInv = entryRow.getDynamicObject("material");
            if (null != materialInv) {
                DynamicObject material = materialInv.getDynamicObject("masterid");
                // The row's material refers to an object whose masterid supplies both the key into
                // the result map and the number and name shown in the message.
                Long matId = (Long)material.getPkValue();
                if (idKeyMap != null && idKeyMap.containsKey(matId) && !idKeyMap.get(matId)) {
                    // "IM-E-576154", "{0}第{1}行，物料：{2}（{3}）不在库管员（组、部门）管理范围内，请检查“库管员-物料关系设置”。"
                    String msg = ResManager.loadKDString("{0}第{1}行，物料：{2}（{3}）不在库管员（组、部门）管理范围内，请检查“库管员-物料关系设置”。",
                            "IM-E-576154", "scmc-im-opplugin",
                            new Object[] {entryDisplayName, String.valueOf(entryRowIdx + 1),
                                    material.getString("number"),
                                    material.getString("name")});
                    this.addMessage(entity, msg, ErrorLevel.Error);
                }
                // Sub-rows are checked whether or not the parent row passed, but only for parent
                // rows that have a material.
                if (isTransBill) {
                    checkMaterielIsolateWithSubEntity(entity, entryRowIdx, entryRow);
                }
            }
        }
    }

    /**
     * 物料组部门管理范围校验，补充子单据体
     */
    private void checkMaterielIsolateWithSubEntity(ExtendedDataEntity entity, Integer entryRowIdx,
        DynamicObject entryRow) {
        String entryDisplayName = entryRow.getDataEntityType().getDisplayName().getLocaleValue();
        DynamicObjectCollection subEntryRows = entryRow.getDynamicObjectCollection("afterentity");
        String subEntryDisplayName = subEntryRows.getDynamicObjectType().getDisplayName().getLocaleValue();
        // Passes the validator's entity key as the form name, where the top-level check passes the
        // bill's entity type name. The results are again keyed by sub-row index, then by material
        // master id.
        Map<Long, Map<Long, Boolean>> checkResultMap = InvBizDataCtrlHelper.buildLimitHelper(getMaterielIsolateResultHandle())
                .checkData(subEntryRows, entityKey, "billentry.afterentity.material1.masterid");
        for (int subEntryRowIdx = 0; subEntryRowIdx < subEntryRows.size(); subEntryRowIdx++) {
            DynamicObject subEntryRow = subEntryRows.get(subEntryRowIdx);
            Map<Long, Boolean> idKeyMap = checkResultMap.get((long) subEntryRowIdx);
            DynamicObject materialInv = subEntryRow.getDynamicObject("material1");
            if (null != materialInv) {
                DynamicObject material = materialInv.getDynamicObject("masterid");
                Long matId = (Long)material.getPkValue();
                if (idKeyMap != null && idKeyMap.containsKey(matId) && !idKeyMap.get(matId)) {
                    // "IM-E-883677", "{0}第{1}行的{2}第{3}行，物料：{4}（{5}）不在库管员（组、部门）管理范围内，请检查“库管员-物料关系设置”。"
                    String msg = ResManager.loadKDString("{0}第{1}行的{2}第{3}行，物料：{4}（{5}）不在库管员（组、部门）管理范围内，请检查“库管员-物料关系设置”。",
                            "IM-E-883677", "scmc-im-opplugin", new Object[] {
                                    entryDisplayName, String.valueOf(entryRowIdx + 1), subEntryDisplayName,
                                    String.valueOf(subEntryRowIdx + 1), material.getString("number"),
                                    material.getString("name")
                            });
                    this.addMessage(entity, msg, ErrorLevel.Error);
                }
            }
        }
    }

    /**
     * 加载参数集合
     */
    private void loadParamMap() {

        // The operation key decides further down whether the isolation parameter is read at all.
        String operateKey = this.getOperateKey();

        Set<Long> orgIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject org = bill.getDynamicObject("org");
            if (org != null) {
                orgIds.add(org.getLong("id"));
                // Every organization is seeded with false, so isolation stays off unless a
                // returned parameter turns it on.
                materialIsolateMap.put(org.getLong("id"), false);
            }
        }

        String appId = "=9Q86DR2P+Q";
        AppParam appParam = new AppParam(null, appId, "05", new ArrayList<>(orgIds), 0L, 0L);
        // All collected organizations are read in one batch request. The result is keyed by
        // organization id as a string, with each entry mapping parameter names to values.
        Map<String, Map<String, Object>> batchAppParameters = ParameterReader.loadBatchSystemParameterByOrgFromCache(appParam);

        // 获取到的参数结果集为空，则直接返回
        if (batchAppParameters == null || batchAppParameters.isEmpty()) {
            // When nothing comes back, the scope map stays empty, so every organization takes the
            // default level "0" and the scope check is off.
            return;
        }

        // 遍历结果集
        batchAppParameters.forEach((orgId, parameters) -> {
            if (parameters != null) {
                if (parameters.containsKey("fmeterialscope")) {
                    Object materialScope = parameters.getOrDefault("fmeterialscope", "0");
                    // The value is stored unconverted. checkMaterialScope later casts it to String
                    // and compares it with "0", "1" and "2".
                    materialScopeMap.put(Long.valueOf(orgId), materialScope);
                }

                // The isolation flag is read only for submit. For any other operation the seeded
                // false stays in place.
                if ("submit".equals(operateKey) && parameters.containsKey("fmaterialisolate")) {
                    // 物料组部门管理范围参数
                    Boolean materialIsolate =
                            (Boolean)parameters.getOrDefault("fmaterialisolate", Boolean.FALSE);
                    // Long.valueOf turns the string key into the Long id that the checks look up
                    // by.
                    materialIsolateMap.put(Long.valueOf(orgId), materialIsolate);
                }
            }
        });
    }

    /**
     * 校验物料范围
     */
    private void checkMaterialScope(ExtendedDataEntity entity) {

        DynamicObject billEntity = entity.getDataEntity();
        Long orgId = billEntity.getLong("org.id");
        // Level "0", which is also the default for organizations without the parameter, turns the
        // scope check off. "1" reports an out-of-scope material as a warning and "2" as an error.
        // Any other value still runs the lookup but adds no message.
        String level = (String)materialScopeMap.getOrDefault(orgId, "0");
        if ("0".equals(level)) {
            return;
        }

        boolean isTrans = isTransBill();

        DynamicObjectCollection entryRows = billEntity.getDynamicObjectCollection("billentry");
        String entryDisplayName = entryRows.getDynamicObjectType().getDisplayName().getLocaleValue();

        Map<Long, Map<Long, Boolean>> entryIdMap = InvBizDataCtrlHelper.buildLimitHelper(getMaterielScopeResultHandle())
                .checkData(entryRows, billEntity.getDataEntityType().getName(), "billentry.material.masterid");
        for (int entryRowIdx = 0; entryRowIdx < entryRows.size(); entryRowIdx++) {
            DynamicObject entryRow = entryRows.get(entryRowIdx);
            Map<Long, Boolean> idMap = entryIdMap.get((long) entryRowIdx);
            DynamicObject materialInv = entryRow.getDynamicObject("material");
            if (null != materialInv) {
                DynamicObject material = materialInv.getDynamicObject("masterid");
                Long matId = (Long)material.getPkValue();
                if (idMap != null && idMap.containsKey(matId) && !idMap.get(matId)) {
                    // "IM-E-286423", "{0}第{1}行，物料：{2}（{3}）未在对应仓库中定义，请检查“仓库设置”。"
                    String msg = ResManager.loadKDString("{0}第{1}行，物料：{2}（{3}）未在对应仓库中定义，请检查“仓库设置”。",
                            "IM-E-286423", "scmc-im-opplugin",
                            new Object[] {entryDisplayName, String.valueOf(entryRowIdx + 1),
                                    material.getString("number"), material.getString("name")});
                    if ("2".equals(level)) {
                        this.addMessage(entity, msg, ErrorLevel.Error);
                    } else if ("1".equals(level)) {
                        this.addMessage(entity, msg, ErrorLevel.Warning);
                    }
                }
                // For conversion bills, sub-rows are checked at the same level, whether or not the
                // parent row passed.
                if (isTrans) {
                    checkMaterielScopeWithSubEntity(entity, entryRowIdx, entryRow, level);
                }
            }
        }
    }

    /**
     * 校验物料范围，补充子单据体
     */
    private void checkMaterielScopeWithSubEntity(ExtendedDataEntity entity, Object entryRowIdx, DynamicObject entryRow,
        String level) {
        String entryDisplayName = entryRow.getDataEntityType().getDisplayName().getLocaleValue();
        DynamicObjectCollection subEntryRows = entryRow.getDynamicObjectCollection("afterentity");
        String subEntryName = subEntryRows.getDynamicObjectType().getDisplayName().getLocaleValue();
        // Uses the same row-index-then-master-id result shape as the top-level check, but for the
        // sub-row field path.
        Map<Long, Map<Long, Boolean>> checkResultMap =
                InvBizDataCtrlHelper.buildLimitHelper(getMaterielScopeResultHandle()).checkData(subEntryRows, entityKey,
                        "billentry.afterentity.material1.masterid");
        for (Integer subEntryRowIdx = 0; subEntryRowIdx < subEntryRows.size(); subEntryRowIdx++) {
            DynamicObject subEntryRow = subEntryRows.get(subEntryRowIdx);
            Map<Long, Boolean> idKeyMap = checkResultMap.get((long) subEntryRowIdx);
            DynamicObject materialInv = subEntryRow.getDynamicObject("material1");
            if (null != materialInv) {
                DynamicObject material = materialInv.getDynamicObject("masterid");
                Long matId = (Long)material.getPkValue();
                if (idKeyMap != null && idKeyMap.containsKey(matId) && !idKeyMap.get(matId)) {
                    // "IM-E-805472",  "{0}第{1}行的{2}第{3}行，物料：{4}（{5}）未在对应仓库中定义，请检查“仓库设置”。"
                    String msg = ResManager.loadKDString("{0}第{1}行的{2}第{3}行，物料：{4}（{5}）未在对应仓库中定义，请检查“仓库设置”。",
                            "IM-E-805472", "scmc-im-opplugin",
                            new Object[] {entryDisplayName, String.valueOf((Integer)entryRowIdx + 1), subEntryName,
                                    String.valueOf(subEntryRowIdx + 1), material.getString("number"),
                                    material.getString("name")});
                    if ("2".equals(level)) {
                        this.addMessage(entity, msg, ErrorLevel.Error);
                    } else if ("1".equals(level)) {
                        this.addMessage(entity, msg, ErrorLevel.Warning);
                    }
                }
            }
        }
    }

    private DataCtrlSchemeResultHandle[] getMaterielScopeResultHandle(){
        // For im_invinspectbill, the helper receives three scope handles (plain, qualified and
        // unqualified), each built with false. Every other bill type passes only the plain handle.
        if ("im_invinspectbill".equals(entityKey)) {
            return new DataCtrlSchemeResultHandle[]{new MaterielScopeResultHandle(false),
                    new QualifiedMaterielScopeResultHandle(false), new UnQualifiedMaterielScopeResultHandle(false)};
        }
        return new DataCtrlSchemeResultHandle[]{new MaterielScopeResultHandle(false)};
    }

    private DataCtrlSchemeResultHandle[] getMaterielIsolateResultHandle(){
        // The isolation handles follow the same split: three handles for im_invinspectbill and the
        // plain one alone for every other bill type.
        if ("im_invinspectbill".equals(entityKey)) {
            return new DataCtrlSchemeResultHandle[]{new MaterielIsolateResultHandle(),
                    new QualifiedMaterielIsolateResultHandle(), new UnQualifiedMaterielIsolateResultHandle()};
        }
        return new DataCtrlSchemeResultHandle[]{new MaterielIsolateResultHandle()};
    }
}
