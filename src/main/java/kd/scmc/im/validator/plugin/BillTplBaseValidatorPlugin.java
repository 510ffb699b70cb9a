package kd.scmc.im.validator.plugin;

import java.util.Arrays;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.im.validator.general.BizTypeInvSchemeRelatednessValidator;
import kd.scmc.im.validator.inbill.ImMdcInbillUnauditValidator;
import kd.scmc.im.validator.midwaylot.MidwayChgMaterialUnAuditValidator;
import kd.scmc.im.validator.tpl.LotNumSaveValidator;
import kd.scmc.im.validator.tpl.ShelfLifeDateValidator;

/**
 * 单据模板校验插件：按单据和操作加入模板校验器
 * <p>
 * The operation plug-ins of the inventory bills build it in onAddValidators and call validate(),
 * which adds to the event the template validators that serve the bill and the operation and that
 * no operation registers itself. Each validator is added on the operations its own code serves:
 * <ul>
 * <li>save and submit: the entry checks that also put the entry right (lot number, shelf-life
 * dates; they step aside for bills a transfer generates), and the business type against the
 * inventory transaction. A bill can be submitted without being saved first, so they run on both.</li>
 * <li>unaudit: a later midway material change, and bills made by split or restructure.</li>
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
            // 批号、保质期
            add(new LotNumSaveValidator());
            add(new ShelfLifeDateValidator());
            // 业务类型与库存事务
            add(new BizTypeInvSchemeRelatednessValidator());
        }
        if (isOp("unaudit")) {
            // 中途变更物料后不允许反审核
            add(new MidwayChgMaterialUnAuditValidator());
            // 拆分、改制生成的单据不允许反审核
            add(new ImMdcInbillUnauditValidator());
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
