/*
 * Blocks un-audit of a bill when any row of its "billentry" collection has close status "D", and
 * adds one error per bill that lists every closed row number. validate runs inside a trace span
 * and passes each data entity to checkRowStatusIsClose. preparePropertys loads both status fields,
 * because the field that is read depends on the form: "rowbillstatus" for "im_transapply",
 * "rowstatus" for any other form.
 */
package kd.scmc.im.validator.outbill;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 *
 * @see (只要关闭了一行，就不允许反审核)
 *
 */
public class MaterialReqBillUnAuditValidator extends AbstractValidator {
    /**
     * 校验
     */
    @Override
    public void validate() {
        try (TraceSpan span = Tracer.create("MaterialReqBillUnAuditValidator",
            "validate")) {

            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                  checkRowStatusIsClose(dataEntity);
            }
        }
    }

    @Override
    public Set<String> preparePropertys() {

        Set<String> propertys = super.preparePropertys();
        propertys.add("rowstatus");
        propertys.add("rowbillstatus");
        return propertys;
    }

    private void checkRowStatusIsClose(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();

        if (dynamicObject == null) {
            return;
        }

        String formId = dynamicObject.getDataEntityType().getName();

        // The form name chooses which status field is read, so one validator serves both layouts.
        String closeStatusKey = "im_transapply".equals(formId) ? "rowbillstatus" : "rowstatus";

        DynamicObjectCollection billEntry = dynamicObject
            .getDynamicObjectCollection("billentry");
        // A bill with no rows cannot have a closed row, so it passes.
        if (null==billEntry||billEntry.isEmpty()) {
            return;
        }

        boolean isExistsClose = false;

        StringBuilder builder = new StringBuilder();
        // The index starts at 1 so that i is already the row number shown to the user; for
        // example, if the second and fourth rows are closed, builder becomes "2、4、".
        for (int i = 1; i <= billEntry.size(); i++) {

            DynamicObject entry = billEntry.get(i - 1);
            if ("D".equalsIgnoreCase(entry.getString(closeStatusKey))) {
                isExistsClose = true;
                String str = i + "、";
                builder.append(str);
            }
        }

        if (isExistsClose) {
            // Drops the trailing "、", turning "2、4、" into "2、4". builder is not empty here because
            // isExistsClose is only set together with an append.
            String failRow = builder.substring(0, builder.length() - 1);
            this.addErrorMessage(dataEntity, ResManager.loadKDString(
                "物料明细第{0}行已关闭，不能反审核。","MaterialReqBillUnAuditValidator_0","scmc-im-opplugin", failRow));
        }

    }

}
