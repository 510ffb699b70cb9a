/*
 * Runs on submit for serial-number counting bills that have "countsn" set and the "invacc" backup
 * condition. Each row with a serial-enabled material must have a whole-number counted quantity,
 * which equals the number of its sub-entries with "countstatus" "0" or "1". The counted quantity
 * is "checkbaseqty" when "enablecheck" is on and "baseqty" otherwise. The message names whichever
 * of the two fields was compared, using its display name from the bill's entity type.
 */
package kd.scmc.im.validator.count;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 序列号盘点提交校验
 *
 */
public class InvSnCountSubmitValidate extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> props = super.preparePropertys();
        props.add("backupcondition");
        props.add("schemenumber");
        props.add("baseqtyacc");
        props.add("countsn");
        props.add("enablecheck");
        props.add("checkbaseqty");
        props.add("baseqty");
        props.add("material");
        props.add("countstatus");
        return props;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.dataEntities) {
            this.validate(entity);
        }
    }

    /**
     * 单据校验方法
     *
     * @param entity
     */
    private void validate(ExtendedDataEntity entity) {
        DynamicObject data = entity.getDataEntity();
        // Only bills that meet both conditions reach checkSnQty; all others pass without checks.
        boolean countsn = data.getBoolean("countsn");
        if (countsn && "invacc".equals(data.getString("backupcondition"))) {
            // 启用序列号盘点且备份条件为库存账面数量时，检查序列号数量
            checkSnQty(entity);
        }
    }

    /**
     * 检查序列号实盘数量是否合法
     * @param entity
     */
    private void checkSnQty(ExtendedDataEntity entity) {
        DynamicObject data = entity.getDataEntity();
        BillEntityType dataEntityType = (BillEntityType) data.getDataEntityType();
        boolean isEnableCheck = data.getBoolean("enablecheck");
        // The display names come from entity metadata in the current locale, so messages name the
        // field as the user sees it.
        String checkQtyName = dataEntityType.findProperty("checkbaseqty").getDisplayName().getLocaleValue();
        String baseQtyName = dataEntityType.findProperty("baseqty").getDisplayName().getLocaleValue();
        String qtyFieldName = isEnableCheck ? checkQtyName : baseQtyName;
        String schemeNumber = data.getString("schemenumber");

        DynamicObjectCollection billEntrys = data.getDynamicObjectCollection("billentry");
        for(DynamicObject billEntry : billEntrys){
            DynamicObject material = billEntry.getDynamicObject("material");
            if(material == null){
                continue;
            }
            boolean isEnableSerial = material.getBoolean("enableserial");
            if(!isEnableSerial){
                continue;
            }
            BigDecimal baseQty = billEntry.getBigDecimal("baseqty");
            BigDecimal checkBaseQty = billEntry.getBigDecimal("checkbaseqty");
            // This picks the same field that qtyFieldName names, so each message matches the value
            // that was checked.
            BigDecimal baseQtyAcc = isEnableCheck ? checkBaseQty : baseQty;
            //物料盘点数量不能为小数
            if(baseQtyAcc.compareTo(BigDecimal.valueOf(baseQtyAcc.intValue())) != 0){
                DynamicObject mat = material.getDynamicObject("masterid");
                // The fraction error is added only when the material has a "masterid" to supply
                // its number and name.
                if(mat != null){
                    String errMsg = ResManager.loadKDString("物料{0}（{1}）已启用序列号管理，{2}不允许为小数。",
                            "IM-E-112530", "scmc-im-opplugin", mat.getString("number"), mat.getString("name"),qtyFieldName);
                    addErrorMessage(entity, errMsg);
                }
            }

            //物料盘点数量与盘点状态为0或1的序列号数量要一致
            DynamicObjectCollection subEntrys = billEntry.getDynamicObjectCollection("subentryentity");
            // Only statuses "0" and "1" are counted; sub-entries with any other status do not
            // count toward the quantity.
            List<DynamicObject> addSubEntryList = subEntrys.stream().filter(subEntry -> "0".equals(subEntry.getString("countstatus")) || "1".equals(subEntry.getString("countstatus"))).collect(Collectors.toList());
            // The comparison uses the truncated quantity, so 2.5 with 2 counted serials passes
            // here but still fails the fraction check above. A row can collect both messages.
            if(addSubEntryList.size() != baseQtyAcc.intValue()){
                String errMsg = ResManager.loadKDString("方案编号“{0}”，物料明细行{1}，序列号数量{2}与{3}{4}不一致，请修改。",
                        "IM-E-610301", "scmc-im-opplugin", schemeNumber, billEntry.get("seq"), addSubEntryList.size(), qtyFieldName, baseQtyAcc);
                addErrorMessage(entity, errMsg);
            }
        }
    }
}
