package kd.scmc.im.validator.improt.invbiz.ininv;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.helper.importdata.ImptDataSourceHelper;
import kd.scmc.im.business.helper.importdata.ImptValidateHelper;
import kd.scmc.im.business.pojo.ValidateResult;
import kd.scmc.im.business.pojo.ValidateResultCollection;
import kd.scmc.im.validator.improt.billFiledMapper.BillFieldMapper;
import kd.scmc.im.validator.improt.billFiledMapper.BillFieldMapperFactory;
import kd.scmc.im.validator.improt.invbiz.InvBillTplImptValidator;

/**
 * 入库类单据导入校验器模板：分录物料须在库存组织的可用范围内；另提供数量、辅助属性、组织与部门关联性校验所需的数据
 */
public class InvInTplImptValidator extends InvBillTplImptValidator {

    /**
     * 表头组织id，由子类在缓存表头时收集
     */
    private Set<Long> purOrgIds = new HashSet<>(16);

    /**
     * key为组织id，value为组织下的部门id列表
     */
    private Map<Long, Object> purOrgBizDeptMapping;

    /**
     * 启用辅助属性的物料主数据id
     */
    private Set<Long> auxtyMaterials = new HashSet<>(16);

    /**
     * 物料的辅助属性，首次使用时查询
     */
    private Map<String, Object> materialToAuxptys;

    protected Set<Long> getPurOrgIds() {
        return purOrgIds;
    }

    /**
     * 组织下的部门（上级为该组织的部门），首次使用时按已收集的组织查询
     */
    protected Map<Long, Object> getPurOrgBizDeptMapping() {
        if (purOrgBizDeptMapping == null) {
            purOrgBizDeptMapping = new HashMap<>(16);
            if (!purOrgIds.isEmpty()) {
                for (DynamicObject dept : QueryServiceHelper.query("bos_org", "id,parent",
                        new QFilter("parent", "in", purOrgIds).toArray())) {
                    @SuppressWarnings("unchecked")
                    List<Long> deptIds = (List<Long>) purOrgBizDeptMapping.computeIfAbsent(dept.getLong("parent"),
                            k -> new ArrayList<Long>());
                    deptIds.add(dept.getLong("id"));
                }
            }
        }
        return purOrgBizDeptMapping;
    }

    /**
     * 缓存启用辅助属性的物料
     */
    protected void cacheAuxtyMaterials(DynamicObject entryObj) {
        DynamicObject materialInfo = entryObj.getDynamicObject("material");
        if (ImptValidateHelper.isEnableAuxpty(materialInfo)) {
            auxtyMaterials.add(materialInfo.getLong("masterid.id"));
        }
    }

    /**
     * 校验数量
     */
    protected void checkQty(DynamicObject entryObj, String billId, ValidateResultCollection validateResults) {
        BigDecimal qty = entryObj.getBigDecimal("qty");
        BigDecimal qtyUnit2nd = entryObj.getBigDecimal("qtyunit2nd");
        ValidateResult validateResult = ImptValidateHelper.checkQty(qty == null ? BigDecimal.ZERO : qty,
                qtyUnit2nd == null ? BigDecimal.ZERO : qtyUnit2nd);
        validateResults.addValidateResult(billId, validateResult);
    }

    /**
     * 校验辅助属性
     */
    protected void checkAuxpty(DynamicObject entryObj, String billId, ValidateResultCollection validateResults) {
        if (materialToAuxptys == null) {
            materialToAuxptys = ImptDataSourceHelper.getMaterialToAuxptys(auxtyMaterials);
        }
        ValidateResult validateResult = ImptValidateHelper.checkAuxpty(entryObj, entryObj.getDynamicObject("material"),
                materialToAuxptys);
        validateResults.addValidateResult(billId, validateResult);
    }

    /**
     * 分录物料须在库存组织的可用范围内
     */
    @Override
    protected void checkEntryF7(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults) {
        super.checkEntryF7(billObj, entryObj, validateResults);
        BillFieldMapper billFieldMapper = BillFieldMapperFactory.getBillFieldMapper(getBillKey());
        DynamicObject org = billObj.getDynamicObject(billFieldMapper.getInvOrgKey());
        DynamicObject material = entryObj.getDynamicObject(billFieldMapper.getMaterialKey());
        if (org == null || material == null) {
            return;
        }
        Set<Long> materialIds = getOrgToMaterials().get(org.getLong("id"));
        if (materialIds == null || !materialIds.contains(material.getLong("masterid.id"))) {
            validateResults.addValidateResult(String.valueOf(billObj.getPkValue()), new ValidateResult(false,
                    String.format(ResManager.loadKDString("物料“%1$s”不在库存组织“%2$s”的可用范围内。",
                            "InvInTplImptValidator_0", "scmc-im-opplugin"),
                            material.getString("masterid.number"), org.getString("name"))));
        }
    }
}
