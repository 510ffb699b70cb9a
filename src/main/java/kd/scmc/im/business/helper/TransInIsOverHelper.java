/*
 * Registers a call to the fi cal CalTransInIsOverService on the distributed transaction session,
 * beginning one on the scm route when none exists. For each bill the parameter carries its biztime
 * string and the ids of its billentry rows. The business info holds one "im_transapply#" plus
 * entry id tag per entry, and the call is marked asynchronous.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;

/**
 * 调入完结帮助类：调拨申请单行关闭后，通过分布式事务通知存货核算计算调入完结
 */
public class TransInIsOverHelper {

    /** 存货核算调入完结服务 */
    private static final String CAL_TRANSIN_ISOVER_SERVICE = "CalTransInIsOverService";

    private TransInIsOverHelper() {
    }

    /**
     * @param bills 调拨申请单（业务日期及已关闭的分录）
     */
    public static void invokeCalServiceByEc(DynamicObject[] bills) {
        // With no bills the session is not touched.
        if (bills == null || bills.length == 0) {
            return;
        }
        List<Map<String, Object>> billParams = new ArrayList<>(bills.length);
        List<String> businessInfo = new ArrayList<>(16);
        for (DynamicObject bill : bills) {
            List<Long> entryIds = new ArrayList<>(16);
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                // Every loaded entry is sent without a status check, so callers pass bills holding
                // only the entries to report.
                entryIds.add(entry.getLong("id"));
                businessInfo.add("im_transapply#" + entry.getLong("id"));
            }
            Map<String, Object> billParam = new HashMap<>(4);
            billParam.put("biztime", bill.getString("biztime"));
            billParam.put("entryIds", entryIds);
            billParams.add(billParam);
        }
        CommonParam param = new CommonParam();
        param.put("bills", billParams);
        // An open distributed transaction is reused rather than a second one begun.
        if (!ECGlobalSession.isExistDtx()) {
            ECGlobalSession.begin(CAL_TRANSIN_ISOVER_SERVICE, DBRoute.of("scm"));
        }
        // Type, info and async are set after registration on the same session.
        ECGlobalSession.register("fi", "cal", CAL_TRANSIN_ISOVER_SERVICE, param);
        ECGlobalSession.setBusinessType(CAL_TRANSIN_ISOVER_SERVICE);
        ECGlobalSession.setBusinessInfo(businessInfo);
        ECGlobalSession.setAsync(true);
    }
}
