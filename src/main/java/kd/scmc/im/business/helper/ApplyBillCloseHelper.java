/*
 * Finds the entry ids of transfer-apply and material-requirement bills whose row status equals a
 * given value, with one query per call over the billentry of the given bills. Both public methods
 * share getEntryIds and differ only in form and entry status field.
 */
package kd.scmc.im.business.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 申请单（调拨申请单、物料需求单）行关闭帮助类
 */
public class ApplyBillCloseHelper {

    private ApplyBillCloseHelper() {
    }

    /**
     * 调拨申请单中行状态为rowStatus的分录id
     *
     * @param billIds   调拨申请单id
     * @param rowStatus 行状态（C 正常，D 行关闭）
     */
    public static Set<Long> getTansApplyEntryIds(Set<Long> billIds, String rowStatus) {
        // Transfer-apply entries keep their status in rowbillstatus, unlike the rowstatus field of
        // the material requirement bill.
        return getEntryIds("im_transapply", "rowbillstatus", billIds, rowStatus);
    }

    /**
     * 物料需求单中行状态为rowStatus的分录id
     *
     * @param billIds   物料需求单id
     * @param rowStatus 行状态（C 正常，D 行关闭）
     */
    public static Set<Long> getMaterialReqBillEntryIds(Set<Long> billIds, String rowStatus) {
        return getEntryIds("im_materialreqbill", "rowstatus", billIds, rowStatus);
    }

    private static Set<Long> getEntryIds(String formId, String statusKey, Set<Long> billIds, String rowStatus) {
        Set<Long> entryIds = new HashSet<>(16);
        // Null or empty bill ids return an empty set without querying.
        if (billIds == null || billIds.isEmpty()) {
            return entryIds;
        }
        QFilter filter = new QFilter("id", "in", billIds);
        // The status condition is on the entry field, so each returned row is one matching entry;
        // the set drops any repeated id.
        filter.and("billentry." + statusKey, "=", rowStatus);
        DynamicObjectCollection rows = QueryServiceHelper.query(formId, "billentry.id", filter.toArray());
        for (DynamicObject row : rows) {
            entryIds.add(row.getLong("billentry.id"));
        }
        return entryIds;
    }
}
