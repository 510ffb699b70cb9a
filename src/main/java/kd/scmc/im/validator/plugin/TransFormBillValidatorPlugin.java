package kd.scmc.im.validator.plugin;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.scmc.im.validator.assembbill.AssembAuxptyMustInputValidator;
import kd.scmc.im.validator.disassemblebill.DisassembleAuxptyMIValidator;
import kd.scmc.im.validator.tpl.ShelfLifeDateAfterEntryValidator;
import kd.scmc.im.validator.tpl.TransFormQtyDirectValidator;

/**
 * 形态转换类单据（组装单、拆卸单、形态转换单、仓位转移单）模板校验插件
 * <p>
 * Adds the checks of the after rows (afterentity) on save and submit, before the template ones.
 */
public class TransFormBillValidatorPlugin extends BillTplBaseValidatorPlugin {

    public TransFormBillValidatorPlugin(AddValidatorsEventArgs e, String opKey, String formId) {
        super(e, opKey, formId);
    }

    @Override
    public void validate() {
        if (isOp("save", "submit")) {
            // 转换前后数量方向
            add(new TransFormQtyDirectValidator());
            // 转换后保质期
            add(new ShelfLifeDateAfterEntryValidator());
            // 转换后辅助属性
            if (isForm("im_assembbill")) {
                add(new AssembAuxptyMustInputValidator());
            }
            if (isForm("im_disassemblebill")) {
                add(new DisassembleAuxptyMIValidator());
            }
        }
        super.validate();
    }
}
