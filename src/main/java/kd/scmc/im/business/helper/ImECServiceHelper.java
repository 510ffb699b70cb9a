/*
 * Starts a new eventual-consistency distributed transaction for each service call from inventory
 * to other apps: releasing or restoring reserves of closed or reopened rows, updating purchase
 * receipt data, and unauditing and deleting purchase collaboration bills. Each public method
 * builds a CommonParam and a list of business-info strings and hands them to register, which
 * begins the session, registers the service and sets its business type, info and async flag. Every
 * caller here passes async false.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.constant.Propagation;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;

/**
 * 库存通过分布式事务（最终一致性）调用其他应用服务的帮助类：预留释放、采购收货数据回写、协同单据反审核删除
 */
public class ImECServiceHelper {

    /** 预留服务 */
    private static final String RESERVE_SERVICE = "MpsReserveService";

    /** 采购收货数据更新服务 */
    private static final String PUR_UPD_RECEIPT_DATA_SERVICE = "PurUpdReceiptDataService";

    /** 采购协同单据反审核并删除服务 */
    private static final String PUR_BILL_UNAUDIT_DELETE_SERVICE = "PurBillUnAduitAndDeleteService";

    /**
     * Private constructor: the class only holds static methods.
     */
    private ImECServiceHelper() {
    }

    /**
     * 单据行关闭：释放这些分录的预留
     *
     * @param entryIds 分录id
     * @param formId   单据标识
     * @param opKey    操作标识
     */
    public static void billRowCloseReserveRelease(Set<Long> entryIds, String formId, String opKey) {
        // Null or empty ids register nothing; see registerReserve.
        registerReserve(entryIds, formId, opKey, "rowclose");
    }

    /**
     * 单据行反关闭：恢复这些分录的预留
     *
     * @param entryIds 分录id
     * @param formId   单据标识
     * @param opKey    操作标识
     */
    public static void billRowUnCloseReserveRelease(Set<Long> entryIds, String formId, String opKey) {
        registerReserve(entryIds, formId, opKey, "rowunclose");
    }

    private static void registerReserve(Set<Long> entryIds, String formId, String opKey, String action) {
        if (entryIds == null || entryIds.isEmpty()) {
            return;
        }
        // Sorting through a TreeSet drops duplicates and gives the ids a fixed ascending order, so
        // the parameter and the business info list them the same way.
        List<Long> ids = new ArrayList<>(new TreeSet<>(entryIds));
        CommonParam param = new CommonParam();
        param.put("formId", formId);
        param.put("operateKey", opKey);
        param.put("action", action);
        param.put("entryIds", ids);
        List<String> businessInfo = new ArrayList<>(ids.size());
        for (Long id : ids) {
            // One formId#entryId string per entry. Example: form im_transapply with entry 42 gives
            // im_transapply#42.
            businessInfo.add(formId + "#" + id);
        }
        // The business type joins form and action, e.g. im_transapply_rowclose, telling close and
        // unclose calls for one form apart; the reserve service method is
        // doReleaseReserveByEntryIds for both.
        register("mpscmm", "mscommon", RESERVE_SERVICE, param, "doReleaseReserveByEntryIds", formId + "_" + action,
                businessInfo, false);
    }

    /**
     * 调用SCM采购收货数据更新服务（直接调拨单提交回写）
     *
     * @param bills 单据
     */
    public static void callScmPurUpdReceiptDataService(DynamicObject[] bills) {
        if (bills == null || bills.length == 0) {
            return;
        }
        // The entity name is read from the first bill only, so all bills passed in are assumed to
        // be of one form.
        String entityName = bills[0].getDataEntityType().getName();
        List<Long> ids = new ArrayList<>(bills.length);
        List<String> businessInfo = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            ids.add(bill.getLong("id"));
            businessInfo.add(entityName + "#" + bill.getLong("id"));
        }
        CommonParam param = new CommonParam();
        param.put("ids", ids);
        param.put("entityName", entityName);
        // No method name is passed here, and the service name doubles as the business type.
        register("scm", "pur", PUR_UPD_RECEIPT_DATA_SERVICE, param, null, PUR_UPD_RECEIPT_DATA_SERVICE, businessInfo,
                false);
    }

    /**
     * 调用SCM采购协同单据反审核并删除服务
     *
     * @param param        参数：ids 下游单据id，entityName 下游单据标识
     * @param businessInfo 业务信息
     */
    @SuppressWarnings("rawtypes")
    public static void callScmPurBillUnAduitAndDeleteService(Map param, List businessInfo) {
        CommonParam commonParam = new CommonParam();
        commonParam.put("param", param);
        List<String> info = new ArrayList<>(businessInfo.size());
        // Items of any type become strings through String.valueOf, so a null item becomes the text
        // null.
        for (Object o : businessInfo) {
            info.add(String.valueOf(o));
        }
        register("scm", "pur", PUR_BILL_UNAUDIT_DELETE_SERVICE, commonParam, null, PUR_BILL_UNAUDIT_DELETE_SERVICE,
                info, false);
    }

    /**
     * 新开一个分布式事务，注册服务调用
     */
    private static void register(String cloud, String app, String service, CommonParam param, String method,
            String businessType, List<String> businessInfo, boolean async) {
        // REQUIRES_NEW opens a fresh session on the scm route whatever session is already running,
        // and register follows begin directly so the call is enlisted in that new session.
        ECGlobalSession.begin(businessType, DBRoute.of("scm"), Propagation.REQUIRES_NEW);
        ECGlobalSession.register(cloud, app, service, param, method);
        ECGlobalSession.setBusinessType(businessType);
        ECGlobalSession.setBusinessInfo(businessInfo);
        ECGlobalSession.setAsync(async);
    }
}
