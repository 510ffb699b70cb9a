/*
 * Requires an operator on submit when the bill's org has business-group data isolation switched on
 * in its app parameters. validate first calls getAppParameters, which loads the parameters in one
 * batch for every bill's org and, for transfer bills, also the out org. If nothing comes back, no
 * bill is checked. checkOperator then reads "foperatorgroupisolate" per bill by org id string and
 * adds at most one isolation error per bill. A missing org adds a separate error instead.
 */
package kd.scmc.im.validator.tpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.im.business.helper.AppParameterHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 操作人 提交校验
 * 有就行
 * 
 */
@SdkDeprecated
public class OperatorSubmitValidator extends AbstractValidator {
    
	@Override
	public void validate() {
	    Map<String, Map<String, Object>> opGroupIsolateMap = getAppParameters();
        // 无应用参数时不校验
        if (opGroupIsolateMap == null || opGroupIsolateMap.isEmpty()) {
            return;
        }
        for (ExtendedDataEntity entity : dataEntities) {
            checkOperator(entity, opGroupIsolateMap);
        }
	}

    private Map<String, Map<String, Object>> getAppParameters() {
        // The same org can be added more than once; the list is passed on unchanged.
        List<Long> orgIds = new ArrayList<>(dataEntities.length);
        // The form id comes from the validate context, so one id applies to every bill in the
        // batch.
        String formId = this.getValidateContext().getBillEntityType().getName();
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObject org = bill.getDynamicObject("org");
            if (org != null) {
                orgIds.add((Long)org.getPkValue());
            }
            if ("im_transdirbill".equals(formId)) {
                DynamicObject outOrg = bill.getDynamicObject("outorg");
                if (outOrg != null) {
                    orgIds.add((Long)outOrg.getPkValue());
                }
            }
        }
        // checkOperator looks the result up by each org's primary key as a string.
        return AppParameterHelper.getBatchAppParameterByFormId(formId, orgIds);
    }

    /**
     * 根据组织的启用业务组数据隔离参数，检查操作人是否为空
     * 启用时操作人不能为空
     * 
     * @param entity
     * @param opGroupIsolateMap
     */
    private void checkOperator(ExtendedDataEntity entity, Map<String, Map<String, Object>> opGroupIsolateMap) {
        DynamicObject bill = entity.getDataEntity();
        String formId = bill.getDataEntityType().getName();
        boolean isTransDirBill = "im_transdirbill".equals(formId);
        DynamicObject org = (DynamicObject)bill.get("org");
        // Without an org there is no parameter to look up, so the bill fails and no further checks
        // run.
        if (org == null) {
            addErrorMessage(entity, ResManager.loadKDString("请填写组织", "OperatorSubmitValidator_12", "scmc-im-opplugin"));
            return;
        }
        // 非存货盘点单业务类型为380、370时不校验
        if (!"im_invcountbill".equals(formId)) {
            DynamicObject bizType = bill.getDynamicObject("biztype");
            boolean isMeasureAdjustBizType = bizType != null && ("380".equals(bizType.get("number")) || "370".equals(bizType.get("number")));
            if (isMeasureAdjustBizType) {
                return;
            }
        }
        Map<String, Object> opGroupMap = opGroupIsolateMap.get(org.getPkValue().toString());
        Object operatorGroupIsolate = null;
        if (opGroupMap != null) {
            operatorGroupIsolate = opGroupMap.get("foperatorgroupisolate");
        }
        String msg = "";
        // Isolation counts as on only for a Boolean true; a missing org entry, a missing key or a
        // non-Boolean value is treated as off.
        if (operatorGroupIsolate instanceof Boolean && (Boolean)operatorGroupIsolate) {
            // 出入库公共基础字段，有就行
            if (!isTransDirBill && bill.get("operator") != null) {
                return;
            }
            // 调拨单
            if (isTransDirBill && "A".equals(bill.getString("transtype"))
                    && (bill.get("operator") == null || bill.get("outoperator") == null)) {
                msg = ResManager.loadKDString("当前调入、调出组织已开启业务组数据隔离，请选择调入库管员或调出库管员。",
                        "OperatorSubmitValidator_11", "scmc-im-opplugin");
            }
            
            else if (isTransDirBill && (bill.get("operator") == null || bill.get("outoperator") == null)) {
                DynamicObject outOrg = (DynamicObject)bill.get("outorg");
                if (outOrg == null) {
                    addErrorMessage(entity, ResManager.loadKDString("请填写组织", "OperatorSubmitValidator_12", "scmc-im-opplugin"));
                    return;
                }
                Map<String, Object> outOpGroupMap = opGroupIsolateMap.get(outOrg.getPkValue().toString());
                Object outOrgOperatorGroupIsolate = null;
                if (outOpGroupMap != null) {
                    outOrgOperatorGroupIsolate = outOpGroupMap.get("foperatorgroupisolate");
                }
                // 调出组织已启用业务组数据隔离
                if (outOrgOperatorGroupIsolate instanceof Boolean && (Boolean)outOrgOperatorGroupIsolate) {
                    msg = ResManager.loadKDString("当前调入、调出组织已开启业务组数据隔离，请选择调入库管员或调出库管员。",
                            "OperatorSubmitValidator_11", "scmc-im-opplugin");
                }
                // 调出组织未启用业务组数据隔离且调入库管员为空
                else if (bill.get("operator") == null) {
                    msg = ResManager.loadKDString("当前调入组织已启用业务组数据隔离，请选择调入库管员后再进行提交。",
                          "OperatorSubmitValidator_7", "scmc-im-opplugin");
                }
            }
            // 收货单操作人为空时
            else if ("im_purreceivebill".equals(formId) && bill.get("operator") == null) {
                msg = ResManager.loadKDString("当前收货组织已启用业务组数据隔离，请选择收货员后再进行提交。",
                      "OperatorSubmitValidator_8", "scmc-im-opplugin");
            }
            // 其他单据操作人为空时
            else if (bill.get("operator") == null) {
                // Bills of form im_mdc_omcmplinbill with modeltype "B" are exempt from the
                // missing-operator error.
                Boolean checkBizGroup = !("im_mdc_omcmplinbill".equals(formId) && "B".equals(bill.getString("modeltype")));
                if (checkBizGroup){
                    msg = ResManager.loadKDString("当前库存组织已启用业务组数据隔离，请选择库管员后再进行提交。",
                            "OperatorSubmitValidator_9", "scmc-im-opplugin");
                }
            }
        }
        else if (isTransDirBill) {
            DynamicObject outOrg = (DynamicObject)bill.get("outorg");
            if (outOrg == null) {
                addErrorMessage(entity, ResManager.loadKDString("请填写组织", "OperatorSubmitValidator_12", "scmc-im-opplugin"));
                return;
            }
            Map<String, Object> outOpGroupMap = opGroupIsolateMap.get(outOrg.getPkValue().toString());
            Object outOrgOperatorGroupIsolate = null;
            if (outOpGroupMap != null) {
                outOrgOperatorGroupIsolate = outOpGroupMap.get("foperatorgroupisolate");
            }
            if (outOrgOperatorGroupIsolate instanceof Boolean && (Boolean)outOrgOperatorGroupIsolate
                    && bill.get("outoperator") == null) {
                msg = ResManager.loadKDString("当前调出组织已启用业务组数据隔离，请选择调出库管员后再进行提交。",
                        "OperatorSubmitValidator_10", "scmc-im-opplugin");
            }
        }
        // An empty message means the bill passed.
        if (!"".equals(msg)) {
            addErrorMessage(entity, msg);
        }
    }
    
}
