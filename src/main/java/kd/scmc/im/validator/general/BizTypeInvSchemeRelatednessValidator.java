/*
 * Checks that each bill's biztype is one of the business types linked to its invscheme. validate
 * first builds a map from scheme pk to the set of linked biztype pks, using one cached load of
 * im_invscheme that reads only id and bitypeentry.biztype. It then checks each bill against that
 * map. Bills lacking either field, or whose first entry's srcsystem is EAS, are passed over.
 */
package kd.scmc.im.validator.general;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizTypeInvSchemeRelatednessValidator extends AbstractValidator {
    public void validate() {
        Map<Object, Set<Object>> invSchemeBizTypesMap = getInvSchemeToBizTypesMap();

        validateRelatedness(invSchemeBizTypesMap);
    }

    private void validateRelatedness(Map<Object, Set<Object>> invSchemeBizTypesMap) {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            DynamicObject invScheme = entity.getDynamicObject("invscheme");
            DynamicObject bizType = entity.getDynamicObject("biztype");

            if ((invScheme == null) || (bizType == null)) {
                continue;
            }

            // A scheme that was not loaded or has no bitypeentry rows has no key, so bizTypes is
            // null and the bill falls through to the error.
            Set<Object> bizTypes = invSchemeBizTypesMap.get(invScheme.getPkValue());
            DynamicObjectCollection billentry = dataEntity.getDataEntity().getDynamicObjectCollection("billentry");
            // Only the first entry's srcsystem is read. containsProperty guards bill types whose
            // entry has no such field.
            if ((billentry != null) && (!billentry.isEmpty()) && billentry.get(0).containsProperty("srcsystem")){
                String srcsys = (String)billentry.get(0).get("srcsystem");
                if ("EAS".equals(srcsys)) {
                    continue;
                }

            }

            // Membership compares the biztype pk objects as returned by the load and by the bill.
            if ((bizTypes != null) && (bizTypes.contains(bizType.getPkValue()))) {
                continue;
            }

            // The message names the scheme and the business type using their localized names.
            this.addErrorMessage(dataEntity,
                ResManager.loadKDString("库存事务“{0}”不是业务类型“{1}”关联的库存事务。", "IM-W-378586",
                    "scmc-im-opplugin", invScheme.getLocaleString("name").getLocaleValue(), bizType
                        .getLocaleString("name").getLocaleValue()));
        }
    }

    /**
     * 查询库存事务关联的业务类型
     * @return
     */
    private Map<Object, Set<Object>> getInvSchemeToBizTypesMap() {
        // Collecting pks into a set dedupes schemes shared by several bills, so each is queried
        // once.
        Set<Object> schemeSet = new HashSet(this.dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            DynamicObject invScheme = entity.getDynamicObject("invscheme");
            if (invScheme == null) {
                continue;
            }
            Object pkValue = invScheme.getPkValue();
            if (pkValue == null) {
                continue;
            }
            schemeSet.add(pkValue);
        }

        Map<Object, Set<Object>> invSchemeBizTypesMap = new HashMap(schemeSet.size());
        if (schemeSet.isEmpty()) {
            return invSchemeBizTypesMap;
        }

        QFilter schemeFilter = new QFilter("id", "in", schemeSet);

        Map<Object, DynamicObject> invSchemeData = BusinessDataServiceHelper.loadFromCache("im_invscheme",
            "id,bitypeentry.biztype", schemeFilter.toArray());
        for (Map.Entry<Object, DynamicObject> dataEntry : invSchemeData.entrySet()) {
            Object schemeId = dataEntry.getKey();
            DynamicObject invScheme = dataEntry.getValue();
            DynamicObjectCollection bizTypeCollection = invScheme.getDynamicObjectCollection("bitypeentry");
            for (DynamicObject bizTypeEntry : bizTypeCollection) {
                DynamicObject bizType = bizTypeEntry.getDynamicObject("biztype");
                // 这里有判断一下biztypeMp是否为空，这样防止覆盖给默认的值
                Set<Object> bizTypes = invSchemeBizTypesMap.computeIfAbsent(schemeId,
                    k -> new HashSet(bizTypeCollection.size()));
                bizTypes.add(bizType.getPkValue());
            }
        }

        return invSchemeBizTypesMap;
    }
}
