/*
 * Checks on save that a purchase inbound bill's business org, and each entry's demand org, resolve
 * to an accounting org. Each one that does not raises a fatal error. Lookups go through
 * getCompanyByOrg, whose results are cached by org primary key in one map shared by header and
 * entry orgs for the whole batch. Whether the bizorg and billentry.entryreqorg fields exist is
 * checked once, against the entity type first met, and reused for every later bill.
 */
package kd.scmc.im.validator.inbill;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.utils.IMStringUtils;

/**
 * <p>
 * 保存时校验业务组织及分录需求组织是否能找到核算组织
 *
 */
public class PurInBillSaveValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(PurInBillSaveValidator.class);
    @Override
    public void validate() {
        // Keyed by org pk value. A null or empty lookup result is stored too, because containsKey
        // is true after put, so a failing org is queried only once per validate call.
        Map<Object, Map<String, Object>> bizOrgMapChace = new HashMap<Object, Map<String, Object>>(512);
        //对当前单据业务组织(库存主组织)字段存在性进行判断。
        boolean hasBizOrg = false;
        boolean hasCheckBizOrg = false;
        boolean hasEntryReqOrg = false;
        boolean hasCheckEntryReqOrg = false;
        for (final ExtendedDataEntity dataEntity : this.dataEntities){
            DynamicObject entity = dataEntity.getDataEntity();
            // The field-existence flags assume that every bill in the batch shares one entity
            // type.
            if(!hasCheckBizOrg){
                hasBizOrg = MetaDataHelper.isExistField((MainEntityType) entity.getDataEntityType(), "bizorg");
                hasCheckBizOrg = true;
            }
            if(hasBizOrg) {
                /*业务组织*/
                DynamicObject bizOrg = dataEntity.getDataEntity().getDynamicObject("bizorg");
                if (bizOrg != null) {//组织非空校验
                    /*获取核算组织（当前单据业务组织关联的核算组织）*/
                    Long pkValue = (Long) bizOrg.getPkValue();
                    if (!bizOrgMapChace.containsKey(pkValue)) {
                        bizOrgMapChace.put(pkValue, this.getCompanyByOrg(pkValue));
                    }
                    Map<String, Object> bizOrgMap = bizOrgMapChace.get(pkValue);
                    // A null map and an empty map both count as no accounting org found.
                    if (bizOrgMap == null || bizOrgMap.isEmpty()) {
                        this.addMessage(dataEntity,
                                IMStringUtils.append(
                                        ResManager.loadKDString("采购组织 ", "PurInBillSaveValidator_0",
                                                "scmc-im-opplugin", new Object[0]),
                                new Object[]{bizOrg.getString("name"), ResManager.loadKDString("未找到核算组织，请联系系统管理员。", "PurInBillSaveValidator_1",
                                                "scmc-im-opplugin", new Object[0])}),
                                ErrorLevel.FatalError);
                    }
                }
            }
            // 每一行的需求组织
            DynamicObjectCollection entrys = entity.getDynamicObjectCollection("billentry");
            // The entry field check runs on the first row met, so a bill with no entries leaves it
            // to a later bill.
            for (int i = 0; i < entrys.size(); i++) {
                Map<String, Object> orgMap = null;
                if(!hasCheckEntryReqOrg){
                    hasEntryReqOrg = MetaDataHelper.isExistField((MainEntityType) entity.getDataEntityType(), "billentry", "entryreqorg");
                    hasCheckEntryReqOrg = true;
                }
                if(hasEntryReqOrg) {
                    DynamicObject entryReqOrg = entrys.get(i).getDynamicObject("entryreqorg");
                    if (entryReqOrg != null) {//需求组织非空校验
                        // This is the same cache used for the header org. An entry demand org
                        // equal to an earlier header bizorg reuses that result.
                        Long pkValue = (Long) entryReqOrg.getPkValue();
                        if (!bizOrgMapChace.containsKey(pkValue)) {
                            bizOrgMapChace.put(pkValue, this.getCompanyByOrg(pkValue));
                        }
                        orgMap = bizOrgMapChace.get(pkValue);
                        if (orgMap == null || orgMap.isEmpty()) {//需求组织对应的核算组织为空校验
                            // The row number is i + 1, so the first entry is reported as row 1.
                            // Each failing row adds its own fatal message.
                            this.addMessage(dataEntity,
                                    IMStringUtils.append(
                                            ResManager.loadKDString("第", "PurInBillSaveValidator_2",
                                                    "scmc-im-opplugin", new Object[0]),
                                    new Object[]{i + 1,
                                            ResManager.loadKDString("行分录中的需求组织 ", "PurInBillSaveValidator_3",
                                                    "scmc-im-opplugin", new Object[0]), entryReqOrg.getString("name"),
                                            ResManager.loadKDString("未找到核算组织，请联系系统管理员。", "PurInBillSaveValidator_1",
                                                    "scmc-im-opplugin", new Object[0])}),
                                    ErrorLevel.FatalError);
                        }
                    }
                }
            }
        }
    }

    /**
     * 根据业务组织Id获取其对应核算组织
     *
     * @param bizOrgId 业务组织Id
     * @return 业务组织对应的核算组织
     */
    protected Map<String, Object> getCompanyByOrg(Long bizOrgId) {
        // The two Boolean flags are fixed for every call. A subclass can override this method to
        // resolve accounting orgs another way.
        return OrgHelper.getCompanyByOrgAndCorporation(bizOrgId, Boolean.FALSE, Boolean.TRUE);
    }



}
