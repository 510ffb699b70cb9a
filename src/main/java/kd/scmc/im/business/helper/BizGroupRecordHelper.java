/*
 * Maintains im_bizgrouprecord rows that copy a bill's id, number, org and operator group, tagged
 * with the bill form and whether the row is a submit record. createRecord and deleteRecord select
 * records through the same filter on form, bill ids and submit flag, so submit and non-submit
 * records of one bill are created and removed independently.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 业务组记录：业务组模式下记录单据所属的组织与库管员组，提交时生成（提交记录），反提交、反审核时删除
 */
public class BizGroupRecordHelper {

    /** 业务组记录 */
    private static final String BIZ_GROUP_RECORD = "im_bizgrouprecord";

    /**
     * 是否业务组模式：库存参数表中 bizgroupmodel 为 true
     *
     * @return 业务组模式返回true
     */
    public static boolean isBizGroupModel() {
        // The mode is on only when a parameter row with key bizgroupmodel holds the string true.
        return QueryServiceHelper.exists("im_invdbparam",
            new QFilter("key", "=", "bizgroupmodel").and("value", "=", "true").toArray());
    }

    /**
     * 生成单据的业务组记录，已有同类记录的单据不重复生成
     *
     * @param billIds 单据主键
     * @param formId 单据标识
     * @param isSubmit 是否提交记录
     */
    public static void createRecord(Set<Long> billIds, String formId, boolean isSubmit) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        // Ids that match no bill are skipped silently, since only loaded bills are processed.
        DynamicObject[] bills = BusinessDataServiceHelper.load(formId, "id,billno,org,operatorgroup",
            new QFilter("id", "in", billIds).toArray());
        List<DynamicObject> records = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            Set<Long> billId = Collections.singleton(bill.getLong("id"));
            // One existence query runs per bill; a bill that already has a record of the same kind
            // is skipped, so repeated calls add no duplicates.
            if (QueryServiceHelper.exists(BIZ_GROUP_RECORD, recordFilter(billId, formId, isSubmit))) {
                continue;
            }
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(BIZ_GROUP_RECORD);
            record.set("billtype", formId);
            record.set("billid", bill.getLong("id"));
            record.set("billno", bill.getString("billno"));
            // Org and operator group are taken from the bill as loaded here; later changes to the
            // bill do not reach the record.
            record.set("org", bill.getDynamicObject("org"));
            record.set("operatorgroup", bill.getDynamicObject("operatorgroup"));
            record.set("issubmit", isSubmit);
            records.add(record);
        }
        // All new records are saved in one call, and nothing is saved when every bill was skipped.
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 删除单据的业务组记录
     *
     * @param billIds 单据主键
     * @param formId 单据标识
     * @param isSubmit 是否提交记录
     */
    public static void deleteRecord(Set<Long> billIds, String formId, boolean isSubmit) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        // Removes in one call every record of this form and submit kind for the given bills.
        DeleteServiceHelper.delete(BIZ_GROUP_RECORD, recordFilter(billIds, formId, isSubmit));
    }

    /**
     * Combines form, bill ids and submit flag with AND; the existence check and the delete both
     * use it, so they always select the same records.
     */
    private static QFilter[] recordFilter(Set<Long> billIds, String formId, boolean isSubmit) {
        QFilter filter = new QFilter("billtype", "=", formId);
        filter.and(new QFilter("billid", "in", billIds));
        filter.and(new QFilter("issubmit", "=", isSubmit));
        return filter.toArray();
    }
}
