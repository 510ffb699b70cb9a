/*
 * Ensures that each pair of bill form and business type is marked default by at most one inventory
 * scheme, both against schemes already stored in "im_invscheme" and among the schemes saved in the
 * same batch. getOperateBillSet must run first: it builds the keys (form id joined with business
 * type id) for the default rows in the batch, and it fills bizTypeIdSet, which the query filter
 * then reads. Stored schemes matching those keys are loaded into a map. Each default row of each
 * entity is then checked against that map, and against keys already claimed by earlier entities in
 * the batch.
 */
package kd.scmc.im.validator.setup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 库存事务保存校验器
 */
public class InvSchemeSaveValidator extends AbstractValidator {
    /**
     * Collects the ids of the default business types across the batch; getOperateBillSet fills it
     * and the query filter reads it.
     */
    Set<Long> bizTypeIdSet = new HashSet<>();

    @Override
    public Set<String> preparePropertys() {
        Set<String> fieldSet = super.preparePropertys();
        fieldSet.add("bitypeentry");
        fieldSet.add("billform");
        fieldSet.add("bitypeentry.biztype");
        fieldSet.add("bitypeentry.biztypeisdefault");
        fieldSet.add("bitypeentry.biztype");
        return fieldSet;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        bizTypeDefaultUniqueCheck(dataEntities);
    }

    /**
     * @Description 业务类型默认唯一性校验
     */
    private void bizTypeDefaultUniqueCheck(ExtendedDataEntity[] dataEntities) {
        // 操作的业务单据集合
        Set<String> operateBillSet = getOperateBillSet(dataEntities);
        // If no entity has a default row, there is nothing that could clash, so no query is made.
        if (operateBillSet.isEmpty()) {
            return;
        }

        // 1. 查询所有启用了在分录选的业务类型，且是默认的库存事务记录
        Set<String> entitySet = getEntitySet(dataEntities);// 获取模型集合
        // The filters limit the query to the forms in the batch, the business types marked default
        // in the batch, and entry rows flagged as default.
        QFilter formFilter = new QFilter("billform", "in", entitySet);
        QFilter bizTypeFilter = new QFilter("bitypeentry.biztype", "in", bizTypeIdSet);
        QFilter isDefaultFilter = new QFilter("bitypeentry.biztypeisdefault", "=", "1");
        formFilter.and(bizTypeFilter).and(isDefaultFilter);

        HashMap<String, DynamicObject> invSchemeMap = new HashMap<>(16);
        DynamicObjectCollection invSchemeList =
            QueryServiceHelper.query("im_invscheme", "id,number,name,billform,bitypeentry.biztype", formFilter.toArray());
        if (invSchemeList != null && !invSchemeList.isEmpty()) {
            for (DynamicObject invScheme : invSchemeList) {
                String billForm = invScheme.getString("billform");// 单据模型
                Long bizTypeId = invScheme.getLong("bitypeentry.biztype");// 业务类型
                // The key is the form id followed by the type id, so form "X" with type 1001 gives
                // "X1001", the same format getOperateBillSet builds.
                String mapKey = billForm + bizTypeId;// 单据模型+业务类型
                // 查询的业务单据模型+业务类型，可能超出操作的业务单据模型+业务类型范围
                if (operateBillSet.contains(mapKey)) {
                    // If several stored rows share a key, the last one read stays in the map.
                    invSchemeMap.put(mapKey, invScheme);// 这个map就是库存事务的数据包
                }
            }
        }
        // Maps each key that has no stored default to the number and name of the first scheme in
        // this batch that claims it; the value is used in the error text.
        HashMap<String, String> needSaveBillMap = new HashMap<>(16);
        // 2. 在已存在记录中，判断是否设置了当前业务单据模型+当前业务类型对应的默认记录。
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 2.1 获取分录明细
            DynamicObject bizData = dataEntity.getDataEntity();
            DynamicObjectCollection bizTypeEntry = bizData.getDynamicObjectCollection("bitypeentry");// 分录
            if (bizTypeEntry == null || bizTypeEntry.isEmpty()) {
                continue;
            }
            // The form id taken from the referenced "billform" object keeps the key format used by
            // getOperateBillSet.
            DynamicObject billEntity = (DynamicObject) bizData.get("billform");// 单据名称（模型）
            String entityName = billEntity.getString("id");// 模型id
            Long bizDataId = bizData.getLong("id");// 业务表的id
            // 2.2 逐行检查设置为默认的业务类型
            for (DynamicObject curRowObj : bizTypeEntry) {
                boolean isDefault = curRowObj.getBoolean("biztypeisdefault");
                // 非默认的行跳过
                if (!isDefault) {
                    continue;
                }
                DynamicObject bizType = (DynamicObject) curRowObj.get("biztype");
                Long bizTypeId = (Long) bizType.getPkValue();
                // 当前库存事务记录
                // 获取单据号和简称名称
                String curInvSchemeNumber = bizData.getString("number");
                String curInvSchemeName = bizData.getString("name");
                String curBizTypeNumber = bizType.getString("number");
                String curBizTypeName = bizType.getString("name");
                String mapKey = entityName + bizTypeId;
                DynamicObject invScheme = invSchemeMap.get(mapKey);
                // A conflict exists only when the stored default belongs to a different scheme;
                // when a scheme is saved again with its own default unchanged, the ids match and
                // no error is added.
                if (invScheme != null && !bizDataId.equals(invScheme.getLong("id"))) {
                    String invSchemeMsg = invScheme.getString("number") + invScheme.getString("name");
                    this.addErrorMessage(dataEntity,
                        ResManager.loadKDString(
                            "库存事务“{0}”，关联业务类型“{1}”，在库存事务“{2}”中已被设置为默认，请先关闭默认设置后重试。",
                            "SBD-C-784107",
                            "scmc-im-opplugin",
                            curInvSchemeNumber,
                            curBizTypeNumber + curBizTypeName,
                            invSchemeMsg));
                }
                // With no stored default, the first entity to claim a key wins. For example, if S1
                // and S2 both mark "X1001" as default, S1 is recorded, and S2 gets the error
                // naming S1 and is not recorded.
                if (invScheme == null) {
                    String invSchemeMsg = needSaveBillMap.get(mapKey);
                    if (invSchemeMsg != null) {
                        this.addErrorMessage(dataEntity,
                            ResManager.loadKDString(
                                "库存事务“{0}”，关联业务类型“{1}”，在库存事务“{2}”中已被设置为默认，请先关闭默认设置后重试。",
                                "SBD-C-784107",
                                "scmc-im-opplugin",
                                curInvSchemeNumber,
                                curBizTypeNumber + curBizTypeName,
                                invSchemeMsg));
                        continue;
                    }
                    needSaveBillMap.put(mapKey, curInvSchemeNumber + curInvSchemeName);
                }
            }
        }
    }

    /**
     * Collects the form id of every entity, including entities that have no default rows.
     */
    private Set<String> getEntitySet(ExtendedDataEntity[] dataEntities) {
        Set<String> entitySet = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bizData = dataEntity.getDataEntity();
            DynamicObject billEntity = (DynamicObject) bizData.get("billform");// 业务单据
            String entityName = billEntity.getString("id");
            entitySet.add(entityName);
        }
        return entitySet;
    }

    /**
     * Builds the keys for the batch from its default rows only; entities without entries or
     * without default rows add nothing.
     */
    private Set<String> getOperateBillSet(ExtendedDataEntity[] dataEntities) {
        Set<String> operateBillSet = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bizData = dataEntity.getDataEntity();
            DynamicObjectCollection bizTypeEntry = bizData.getDynamicObjectCollection("bitypeentry");
            if (bizTypeEntry == null || bizTypeEntry.isEmpty()) {
                continue;
            }
            Set<Long> bizTypeIds = getCurBillBizTypeIds(bizTypeEntry);
            if (bizTypeIds.isEmpty()) {
                continue;
            }
            bizTypeIdSet.addAll(bizTypeIds);
            DynamicObject billEntity = (DynamicObject) bizData.get("billform");// 业务单据
            String entityName = billEntity.getString("id");
            for (Long bizTypeId : bizTypeIds) {
                String setKey = entityName + bizTypeId;
                operateBillSet.add(setKey);
            }
        }
        return operateBillSet;
    }

    /**
     * Only rows flagged as default contribute, and the set removes repeated type ids within one
     * scheme.
     */
    private Set<Long> getCurBillBizTypeIds(DynamicObjectCollection bizTypeEntry) {
        Set<Long> bizTypeIds = new HashSet<>(16);
        for (DynamicObject curRowObj : bizTypeEntry) {
            boolean isDefault = curRowObj.getBoolean("biztypeisdefault");
            if (!isDefault) {
                continue;
            }
            DynamicObject bizType = (DynamicObject) curRowObj.get("biztype");
            Long bizTypeId = (Long) bizType.getPkValue();
            bizTypeIds.add(bizTypeId);
        }
        return bizTypeIds;
    }
}
