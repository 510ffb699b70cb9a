/*
 * Validates imported other-inbound bills on top of the inbound template validator. It adds each
 * header org to the ids from getPurOrgIds and caches auxiliary-property materials per entry. It
 * checks that the business department fits the header org. It limits the entry numeric check to
 * quantity and adds an auxiliary-property check to the entry F7 checks.
 */
package kd.scmc.im.validator.improt.invbiz.ininv;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.business.helper.importdata.ImptValidateHelper;
import kd.scmc.im.business.pojo.ValidateResult;
import kd.scmc.im.business.pojo.ValidateResultCollection;

public class OtherInImptValidator extends InvInTplImptValidator {

    @Override
    protected void checkF7(DynamicObject billObj, ValidateResultCollection validateResults) {
        super.checkF7(billObj, validateResults);
        // 业务组织-业务部门关联性校验
        checkbizDeptByOrg(billObj, validateResults, "org", "bizdept");
    }

    @Override
    protected void cacheEntryData(DynamicObject billObj, DynamicObject entryObj) {
        super.cacheEntryData(billObj, entryObj);
        cacheAuxtyMaterials(entryObj);
    }

    @Override
    protected void cacheHeadData(DynamicObject billObj) {
        super.cacheHeadData(billObj);
        // The header's org_id goes into the set from getPurOrgIds. checkbizDeptByOrg later uses
        // that same org as its key.
        getPurOrgIds().add(billObj.getLong("org_id"));
    }

    @SuppressWarnings("unchecked")
    private void checkbizDeptByOrg(DynamicObject billObj, ValidateResultCollection validateResults,
                                   String purOrgKey, String purDeptKey) {
        DynamicObject org = billObj.getDynamicObject(purOrgKey);
        if (org == null) {
            return;
        }
        // The org's primary key selects its department list. An org absent from the mapping passes
        // null to the helper.
        List<Long> invDepts = (List<Long>) getPurOrgBizDeptMapping().get((Long) org.getPkValue());
        ValidateResult validateResult = ImptValidateHelper.checkbizDept(invDepts,
                billObj.getDynamicObject(purOrgKey), billObj.getDynamicObject(purDeptKey));
        String billId = String.valueOf(billObj.getPkValue());
        // The helper's result is added whether it is valid or not, unlike checkComment in the
        // template, which records failures only.
        validateResults.addValidateResult(billId, validateResult);
    }

    @Override
    protected void checkEntryNumeric(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults) {
        // super is not called, so quantity is the only numeric entry check in this validator.
        String billId = String.valueOf(billObj.getLong("id"));
        // 校验数量
        checkQty(entryObj, billId, validateResults);
    }

    @Override
    protected void checkEntryF7(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults) {
        super.checkEntryF7(billObj, entryObj, validateResults);
        String billId = String.valueOf(billObj.getLong("id"));
        // 校验辅助属性
        checkAuxpty(entryObj, billId, validateResults);
    }

}
