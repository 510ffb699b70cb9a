/*
 * Collects, for each inventory org, the master material ids found on imported bill entries, and
 * adds a comment check and F7 hooks for inventory bill imports. cacheEntryData passes each entry
 * to cacheOrgMaterial, which fills orgMaterialMapping. getOrgToMaterials then converts that
 * mapping once through ImptDataSourceHelper and keeps the result. Because that result is memoized,
 * every entry must be cached before the first call to getOrgToMaterials, or later entries will be
 * missing from it. The field keys for org, material and sub-entry material come from the
 * BillFieldMapper that getBillKey() selects.
 */
package kd.scmc.im.validator.improt.invbiz;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.business.helper.importdata.ImptDataSourceHelper;
import kd.scmc.im.business.helper.importdata.ImptValidateHelper;
import kd.scmc.im.business.pojo.ValidateResult;
import kd.scmc.im.business.pojo.ValidateResultCollection;
import kd.scmc.im.validator.improt.AbstractBillImptValidator;
import kd.scmc.im.validator.improt.billFiledMapper.BillFieldMapper;
import kd.scmc.im.validator.improt.billFiledMapper.BillFieldMapperFactory;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 库存业务单据导入校验器模板，通用校验参考AbstractBillImptValidator，如需特殊校验在子类继承后加入，必须调用父类方法
 *
 */
public class InvBillTplImptValidator extends AbstractBillImptValidator {

    /**
     * key为库存组织id，value为物料id的set
     */
    protected Map<Long, Set<Long>> orgMaterialMapping = new HashMap<>(16);
    /**
     * key为组织id，value为主数据物料id
     */
    protected Map<Long, Set<Long>> orgToMaterials;

    public Map<Long, Set<Long>> getOrgToMaterials() {
        // The map is built only while orgToMaterials is null. Later calls return the same object
        // even if orgMaterialMapping has grown since.
        if (orgToMaterials == null) {
            orgToMaterials = ImptDataSourceHelper.getOrgToMasterData(orgMaterialMapping);
        }
        return orgToMaterials;
    }

    @Override
    @SdkDeprecated
    protected void cacheEntryData(DynamicObject billObj, DynamicObject entryObj) {
        // This deprecated hook is the path by which each entry reaches the org-material cache, so
        // overriders must call super to keep the mapping filled.
        cacheOrgMaterial(billObj, entryObj);
    }

    /**
     * 存在子单据的传递类单据校验，如有特殊逻辑在子类实现即可
     * @param billObj    单据
     * @param entryObj   分录
     * @param validateResults    校验结果
     */
    @Deprecated
    protected void checkAvailableMaterial(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults) {
    }

    protected void checkComment(DynamicObject billObj, String billId, ValidateResultCollection validateResults) {
        @SuppressWarnings("unchecked")
        Map<String, String> commentData = (Map<String, String>) billObj.get("comment");
        if (commentData == null || commentData.isEmpty()) {
            return;
        }
        ValidateResult valCommRes = ImptValidateHelper.checkComment(commentData);
        // Only a failing result is recorded, keyed by billId, so a valid comment leaves the
        // collection unchanged.
        if (!valCommRes.getIsVaild()) {
            validateResults.addValidateResult(billId, valCommRes);
        }
    }

    /**
     * 缓存组织以及物料信息
     * @param billObj    单据
     * @param entryObj   分录
     */
    private void cacheOrgMaterial(DynamicObject billObj, DynamicObject entryObj) {
        // The mapper is fetched again for every entry. The names of the org, material and
        // sub-entry material fields all depend on the bill key.
        BillFieldMapper billFieldMapper = BillFieldMapperFactory.getBillFieldMapper(getBillKey());
        // 库存组织
        DynamicObject org = billObj.getDynamicObject(billFieldMapper.getInvOrgKey());
        // 物料
        DynamicObject material = entryObj.getDynamicObject(billFieldMapper.getMaterialKey());
        // An entry without a material, or of a bill without an org, contributes nothing, not even
        // its sub-entry material.
        if(material == null || org == null) {
            return;
        }
        Long orgId = org.getLong("id");
        // The master id is stored, and the Set drops repeats, so many entries with the same
        // material add a single element under their org.
        Long materialId = material.getLong("masterid.id");
        if (!orgMaterialMapping.containsKey(orgId)) {
            orgMaterialMapping.put(orgId, new HashSet<>());
        }
        orgMaterialMapping.get(orgId).add(materialId);
        // The sub-entry material, when set, is filed under the same header org as the entry
        // material.
        if (billFieldMapper.hasSubEntry() && billFieldMapper.getSubEntryBillFiledMapper() != null) {

            // 子单据物料
            DynamicObject subMaterial = entryObj.getDynamicObject(billFieldMapper.getSubEntryBillFiledMapper().getMaterialKey());
            if (subMaterial != null) {
                Long subMaterialId = subMaterial.getLong("masterid.id");
                // orgId is reused here, so the set already exists and the sub-entry material lands
                // beside the entry material.
                orgMaterialMapping.get(orgId).add(subMaterialId);
            }
        }
    }

    @Override
    @SdkDeprecated
    protected void checkF7(DynamicObject billObj, ValidateResultCollection validateResults) {

    }

    @Override
    @SdkDeprecated
    protected void checkEntryF7(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults) {
        // Only delegates to AbstractBillImptValidator, keeping the inherited entry F7 checks.
        super.checkEntryF7(billObj, entryObj, validateResults);
    }
}
