package kd.scmc.im.validator.plugin;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.scmc.im.validator.inbill.OtherInbillSubmitValidator;
import kd.scmc.im.validator.outbill.OtherOutbillSubmitValidator;

/**
 * 其他类单据模板校验插件：其他入库单、其他出库单提交时的数量校验，加上模板校验器
 */
public class BillTplOtherValidatorPlugin extends BillTplBaseValidatorPlugin {

    public BillTplOtherValidatorPlugin(AddValidatorsEventArgs e, String opKey, String formId) {
        super(e, opKey, formId);
    }

    @Override
    public void validate() {
        if (isOp("submit") && isForm("im_otherinbill")) {
            add(new OtherInbillSubmitValidator());
        }
        if (isOp("submit") && isForm("im_otheroutbill")) {
            add(new OtherOutbillSubmitValidator());
        }
        super.validate();
    }
}
