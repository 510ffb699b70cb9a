package kd.scmc.im.validator.plugin;

import java.util.Arrays;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.im.validator.acc.InitBillUnAuditValidator;
import kd.scmc.im.validator.acc.InitSignBillUnAuditValidator;
import kd.scmc.im.validator.acc.close.CloseDateValidator;
import kd.scmc.im.validator.general.BizTypeInvSchemeRelatednessValidator;
import kd.scmc.im.validator.inbill.ImMdcInbillUnauditValidator;
import kd.scmc.im.validator.midwaylot.MidwayChgMaterialUnAuditValidator;
import kd.scmc.im.validator.tpl.AuxptyMustInputValidator;
import kd.scmc.im.validator.tpl.BillBizDateValidator;
import kd.scmc.im.validator.tpl.BillTplCalCloseCheckValidator;
import kd.scmc.im.validator.tpl.LotNumSaveValidator;
import kd.scmc.im.validator.tpl.OperatorSubmitValidator;
import kd.scmc.im.validator.tpl.ShelfLifeDateValidator;
import kd.scmc.im.validator.tpl.WarehouseMaterialValidator;

/**
 * 单据模板校验插件：按单据和操作加入模板校验器
 * <p>
 * The operation plug-ins of the inventory bills build it in onAddValidators and call validate(),
 * which adds to the event the template validators that serve the bill and the operation and that
 * no operation registers itself. Each validator is added on the operations its own code serves:
 * <ul>
 * <li>save and submit: the entry checks that also put the entry right (lot number, shelf-life
 * dates, auxiliary property; they step aside for bills a transfer generates), the business date,
 * the material scope of the warehouse (its keeper isolation part reads only on submit) and the
 * business type against the inventory transaction. A bill can be submitted without being saved
 * first, so they run on both.</li>
 * <li>submit: the operator, whose messages ask for it before submitting.</li>
 * <li>submit, unsubmit, audit and unaudit: the close dates of the inventory and of costing, which
 * move the book date on submit, only check on the others and leave it as it is on unsubmit and
 * unaudit.</li>
 * <li>unaudit: a later midway material change, bills made by split or restructure, initial bills
 * in a closed costing period, and the opening inventory bill.</li>
 * </ul>
 * The subclasses add the validators of their bill family.
 */
public class BillTplBaseValidatorPlugin {

    protected final AddValidatorsEventArgs e;
    protected final String opKey;
    protected final String formId;

    public BillTplBaseValidatorPlugin(AddValidatorsEventArgs e, String opKey, String formId) {
        this.e = e;
        this.opKey = opKey;
        this.formId = formId;
    }

    /**
     * 加入单据和操作对应的模板校验器
     */
    public void validate() {
        if (isOp("save", "submit")) {
            // 批号、保质期、辅助属性
            add(new LotNumSaveValidator());
            add(new ShelfLifeDateValidator());
            add(new AuxptyMustInputValidator());
            // 业务日期
            add(new BillBizDateValidator());
            // 仓库物料范围
            add(new WarehouseMaterialValidator());
            // 业务类型与库存事务
            add(new BizTypeInvSchemeRelatednessValidator());
        }
        if (isOp("submit")) {
            // 操作人
            add(new OperatorSubmitValidator());
        }
        if (isOp("submit", "unsubmit", "audit", "unaudit")) {
            // 库存关账日期、核算结账日期
            add(new CloseDateValidator());
            add(new BillTplCalCloseCheckValidator());
        }
        if (isOp("unaudit")) {
            // 中途变更物料后不允许反审核
            add(new MidwayChgMaterialUnAuditValidator());
            // 拆分、改制生成的单据不允许反审核
            add(new ImMdcInbillUnauditValidator());
            // 初始化单据核算期间已结账不允许反审核
            add(new InitSignBillUnAuditValidator());
            if (isForm("im_initbill")) {
                // 初始库存单
                add(new InitBillUnAuditValidator());
            }
        }
    }

    protected void add(AbstractValidator validator) {
        e.addValidator(validator);
    }

    protected boolean isOp(String... opKeys) {
        return Arrays.asList(opKeys).contains(opKey);
    }

    protected boolean isForm(String... formIds) {
        return Arrays.asList(formIds).contains(formId);
    }
}
