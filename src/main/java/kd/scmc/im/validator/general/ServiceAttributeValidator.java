/*
 * Checks that the linetype of each billentry row is one of the line types that
 * BillTypeMaterialHelper links to the bill's biztype. The distinct biztype ids of all bills are
 * gathered first, so the helper is called once per batch. Each bill's rows are then checked
 * against its own set. Bills without a biztype are not checked.
 */
package kd.scmc.im.validator.general;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.linetype.BillTypeMaterialHelper;
import kd.scmc.im.business.helper.linetype.LineTypeParam;
import kd.scmc.im.utils.IMStringUtils;

/**
 * 校验服务属性是否属于业务类型配置的行类型
 */
public class ServiceAttributeValidator extends  AbstractValidator   {

    /**
     * Adds linetype so the entry's line-type reference is loaded for validation.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> set = super.preparePropertys();
        set.add("linetype");
        return set;
    }

    @Override
    public void validate() {
        try (TraceSpan span = Tracer.create("ServiceAttributeValidator", "validate")) {

            // A set gathers the ids, so bills sharing a biztype add it only once to the helper
            // call.
            Set<Long> bizTypes = new HashSet<>(16);
            for (ExtendedDataEntity data : this.dataEntities) {
                DynamicObject bill = data.getDataEntity();
                // 业务类型
                DynamicObject bizType = bill.getDynamicObject("biztype");
                if (bizType != null) {
                    bizTypes.add(bizType.getLong("id"));
                }
            }

            // 根据业务类型获取行类型
            Map<Long, LineTypeParam> lineTypeByBillType =
                    BillTypeMaterialHelper.getLineTypeByBillType(new ArrayList<>(bizTypes));

            for (ExtendedDataEntity data : this.dataEntities) {
                // lineTypes starts empty for each bill and is replaced only when the helper
                // returned any mapping.
                Set<Long> lineTypes = new HashSet<>(16);
                DynamicObject bill = data.getDataEntity();
                DynamicObject bizType = bill.getDynamicObject("biztype");
                if (bizType != null) {
                    // When the helper returns an empty map, lineTypes stays empty, so every row
                    // with a linetype gets an error. When the map is not empty but lacks this
                    // biztype, the whole bill is skipped.
                    if(lineTypeByBillType.size() != 0) {
                        LineTypeParam lineTypeParam = lineTypeByBillType.get(bizType.getLong("id"));
                        if(lineTypeParam == null) {
                            continue;
                        }
                        lineTypes = lineTypeParam.getLineTypeIds();
                    }

                    // 明细分录
                    DynamicObjectCollection billentrys = bill.getDynamicObjectCollection("billentry");
                    for (int i = 0; i < billentrys.size(); ++i) {
                        DynamicObject billentry = billentrys.get(i);
                        // 服务属性
                        DynamicObject lineType = billentry.getDynamicObject("linetype");
                        // Rows without a linetype pass; ids are compared as long values.
                        if (lineType != null && !lineTypes.contains(lineType.getLong("id"))) {
                            // The message is built from localized fragments, the 1-based row
                            // number, and the number and name of the line type and the business
                            // type.
                            this.addErrorMessage(data,
                                IMStringUtils.append(
                                    ResManager.loadKDString("第", "ServiceAttributeValidator_0",
                                        "scmc-im-opplugin"), i + 1,
                                    ResManager.loadKDString("行的行类型‘", "ServiceAttributeValidator_6",
                                        "scmc-im-opplugin"),
                                    lineType.get("number"), lineType.get("name"),
                                    ResManager.loadKDString("”不是业务类型“", "ServiceAttributeValidator_7",
                                        "scmc-im-opplugin"),
                                    bizType.get("number"), bizType.get("name"),
                                    ResManager.loadKDString("”的关联行类型，请检查后重新提交。", "ServiceAttributeValidator_8",
                                        "scmc-im-opplugin")));
                        }
                    }
                }
            }
        }
    }
}
