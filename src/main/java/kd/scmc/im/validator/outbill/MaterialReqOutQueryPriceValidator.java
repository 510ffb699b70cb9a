package kd.scmc.im.validator.outbill;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 外部单据取成本价校验：取价要用的库存组织（汇率表）、结算币（换算与金额精度）、业务日期（汇率日期）必须有值
 */
public class MaterialReqOutQueryPriceValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        propertys.add("org");
        propertys.add("settlecurrency");
        propertys.add("biztime");
        return propertys;
    }

    @Override
    public void validate() {
        Map<String, String> mustInputFields = new LinkedHashMap<>(3);
        mustInputFields.put("org", ResManager.loadKDString("库存组织", "MaterialReqOutQueryPriceValidator_1", "scmc-im-opplugin"));
        mustInputFields.put("settlecurrency", ResManager.loadKDString("结算币", "MaterialReqOutQueryPriceValidator_2", "scmc-im-opplugin"));
        mustInputFields.put("biztime", ResManager.loadKDString("业务日期", "MaterialReqOutQueryPriceValidator_3", "scmc-im-opplugin"));
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            for (Map.Entry<String, String> field : mustInputFields.entrySet()) {
                if (bill.get(field.getKey()) == null) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("“{0}”为空，不能取成本价。",
                            "MaterialReqOutQueryPriceValidator_0", "scmc-im-opplugin", field.getValue()));
                }
            }
        }
    }
}
