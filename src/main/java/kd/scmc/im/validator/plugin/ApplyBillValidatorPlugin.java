package kd.scmc.im.validator.plugin;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.scmc.im.validator.outbill.MaterialReqBillUnAuditValidator;
import kd.scmc.im.validator.transbill.TransApplyDIMValidator;
import kd.scmc.im.validator.transbill.TransApplySaveValidator;

/**
 * 申请类单据（物料需求申请单、调拨申请单）模板校验插件
 * <p>
 * The family's own validators come before the template ones, so that the family's stricter rules
 * report a value before a template validator puts the entry right.
 */
public class ApplyBillValidatorPlugin extends BillTplBaseValidatorPlugin {

    public ApplyBillValidatorPlugin(AddValidatorsEventArgs e, String opKey, String formId) {
        super(e, opKey, formId);
    }

    @Override
    public void validate() {
        if (isOp("save", "submit") && isForm("im_transapply")) {
            // 调拨申请：组织、批号、保质期、VMI货主；同仓库同货主
            add(new TransApplySaveValidator());
            add(new TransApplyDIMValidator());
        }
        if (isOp("unaudit")) {
            // 已关闭的行不允许反审核
            add(new MaterialReqBillUnAuditValidator());
        }
        super.validate();
    }
}
