/*
 * Handles the audit of sale outbound bills. Before the operation it asks for extra bill fields to
 * be loaded. Inside the transaction it fills an empty in-warehouse and in-location on each entry
 * when the bill's scheme updates both sides. After the transaction it adjusts reservations on the
 * source sales orders. When new credit control is on, it then registers an asynchronous credit
 * adjustment. endOperationTransaction runs doReleaseReserve before creditCtrl, so a reservation
 * failure that throws stops the credit registration.
 */
package kd.scmc.im.opplugin.outbill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.creditcontrol.helper.CreditAppParamHelper;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.ImECServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 销售出库单审核操作插件
 */
@SdkDeprecated
public class SaleOutBillAuditOp extends AbstractOperationServicePlugIn {

    protected final static Log logger = LogFactory.getLog(SaleOutBillAuditOp.class);

    /* 构造函数 */
    public SaleOutBillAuditOp() {
    }

    /**
     * One name serves three roles: the name of a new distributed session, the registered service,
     * and the session's business type.
     */
    private static final String CCM_AUTOCLOSE_RETURNSRC_ECSERVICE = "CcmAutoCloseReturnSrcECService";


    /**
     * 预加载需要单据包外字段，必须预加载字段，使用点才能查询到数据
     *
     * @param e 预加载字段事件参数
     */
    @SdkDeprecated
    @Override()
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // Calling super first keeps the base class's field keys; the keys below are added on top
        // of them.
        super.onPreparePropertys(e);
        // 结算币别
        e.getFieldKeys().add("settlecurrency");
        // 结算组织
        e.getFieldKeys().add("entrysettleorg");
        // Remaining return and join-price quantities are loaded here so that later reads of these
        // entry fields during the operation find data.
        e.getFieldKeys().add("remainreturnqty");
        e.getFieldKeys().add("remainreturnbaseqty");
        e.getFieldKeys().add("remainjoinpriceqty");
        e.getFieldKeys().add("remainjoinpricebaseqty");
        // 累计退货数量
        e.getFieldKeys().add("returnqty");
        // 累计退货基本数量
        e.getFieldKeys().add("returnbaseqty");
        // 累计退补总数量
        e.getFieldKeys().add("joinpriceqty");
        // 累计退补基本总数量
        e.getFieldKeys().add("joinpricebaseqty");
        // 累计核销数量
        e.getFieldKeys().add("verifyqty");
        // 累计核销基本数量
        e.getFieldKeys().add("verifybaseqty");
        // 累计反核销数量
        e.getFieldKeys().add("unverifyqty");
        // 累计反核销基本数量
        e.getFieldKeys().add("unverifybaseqty");
        // 累计委托核销数量
        e.getFieldKeys().add("entrustverifyqty");
        // 累计委托核销基本数量
        e.getFieldKeys().add("entrustverifybaseqty");
        // 累计委托反核销数量
        e.getFieldKeys().add("entrustunverifyqty");
        // 累计委托反核销基本数量
        e.getFieldKeys().add("entrustunverifybaseqty");
        // 出入库方案
        e.getFieldKeys().add("invscheme");
        // 是否冲销
        e.getFieldKeys().add("ischargeoff");
        // 初始化单据
        e.getFieldKeys().add("isinitbill");
    }

    /**
     * Returns early when new credit control is off or there are no bills. Otherwise it collects
     * bill and entry ids, deduplicated by the sets. Each bill id becomes one "type#id" string;
     * bills 10 and 11 give "T#10" and "T#11", where T is the type name. The ids go into the
     * parameter with operate key "rowclose".
     */
    public void creditCtrl(EndOperationTransactionArgs e) {
        //若启用了新信控，需在操作事务结束后通过ECS通知授信调整
        if (!CreditAppParamHelper.useNewCreditCtl()) {
            return;
        }
        DynamicObject[] billdatas = e.getDataEntities();
        if (billdatas == null || billdatas.length == 0)
            return;

        // The type name comes from the first bill only and is used for every id in the business
        // info.
        String entityName = billdatas[0].getDynamicObjectType().getName();
        // Bill count is only the starting capacity; entryIdSet grows to hold every entry of every
        // bill.
        Set<Long> billIdSet = new HashSet(billdatas.length);
        Set<Long> entryIdSet = new HashSet(billdatas.length);
        for (DynamicObject dy : billdatas) {

            billIdSet.add(dy.getLong("id"));
            DynamicObjectCollection entrys = dy.getDynamicObjectCollection("billentry");
            for (Iterator<DynamicObject> iter = entrys.iterator(); iter.hasNext(); ) {
                DynamicObject entry = iter.next();
                Long entryId = entry.getLong("id");
                entryIdSet.add(entryId);
            }

        }
        List<String> businessInfo = new ArrayList<>(billIdSet.size());
        for (Long businessId : billIdSet) {
            businessInfo.add(entityName + "#" + businessId);
        }
        // 异步信控处理
        CommonParam param = new CommonParam();
        param.put("billIds", billIdSet.toArray(new Long[0]));
        param.put("entryIds", entryIdSet.toArray(new Long[0]));
        param.put("operateKey", "rowclose");
        param.put("otherParam", new HashMap<>());

        // A session is started only when no distributed transaction exists, so an existing one is
        // joined rather than a second begun.
        if (!ECGlobalSession.isExistDtx()) {
            ECGlobalSession.begin(CCM_AUTOCLOSE_RETURNSRC_ECSERVICE, DBRoute.of("scm"));
        }
        // Registration comes first, then type, business info and async flag are set on the same
        // current session.
        ECGlobalSession.register("scmc", "ccm", CCM_AUTOCLOSE_RETURNSRC_ECSERVICE, param);
        ECGlobalSession.setBusinessType(CCM_AUTOCLOSE_RETURNSRC_ECSERVICE);
        ECGlobalSession.setBusinessInfo(businessInfo);
        ECGlobalSession.setAsync(true);

    }

    /**
     * 操作事务开启前事件
     *
     * @param e 事务开启参数
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Try-with-resources closes the trace span even if setRwFields throws.
        try (TraceSpan span = Tracer.create("PurInBillAuditOp", "beginOperationTransaction")) {
            super.beginOperationTransaction(e);
            // 对象数组
            DynamicObject[] bills = e.getDataEntities();
            this.setRwFields(bills);
        }
    }

    private void setRwFields(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            // The scheme is bill-level, so the check runs once per bill and applies to all its
            // entries.
            boolean isUpdate = this.isUpdateWarehouse(bill);
            DynamicObjectCollection entryList = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entryList) {
                // 出入库方案同时更新调入、调出库存时补全调入仓库
                if (isUpdate) {
                    this.updateWarehouse(entry);
                }
            }
        }
    }

    /**
     * 调入仓库为空时，以出库仓库及仓位填充调入仓库及仓位
     *
     * @param entry 分录
     */
    private void updateWarehouse(DynamicObject entry) {
        // An entry with no outbound warehouse is left untouched, so its in-warehouse can stay
        // empty.
        DynamicObject wareHouse = entry.getDynamicObject("warehouse");
        if (wareHouse == null) {
            return;
        }
        DynamicObject location = entry.getDynamicObject("location");
        // 调入仓库
        DynamicObject inWareHouse = entry.getDynamicObject("inwarehouse");
        // An existing in-warehouse is kept. When it is empty, the location is copied along with
        // it, even if the location is null.
        if (inWareHouse == null) {
            entry.set("inwarehouse", wareHouse);
            entry.set("inlocation", location);
        }
    }

    /**
     * 出入库方案是否同时更新调入和调出库存
     *
     * @param bill 单据
     * @return 同时更新时返回true
     */
    private boolean isUpdateWarehouse(DynamicObject bill) {
        // A bill without a scheme never gets in-warehouse filling.
        DynamicObject invScheme = bill.getDynamicObject("invscheme");
        if (invScheme == null) {
            return false;
        }
        // 调入update
        boolean isInUpdate = invScheme.getBoolean("isinupdate");
        // 调出update
        boolean isOutUpdate = invScheme.getBoolean("isoutupdate");
        // Both flags must be true; a scheme that updates only one side returns false.
        return isInUpdate && isOutUpdate;
    }


    /**
     * 操作事务结束后处理源单预留及信控
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Reservations are handled before credit control. If release throws, creditCtrl never
        // runs.
        this.doReleaseReserve(e);
        this.creditCtrl(e);
    }

    /**
     * 按出入库方案业务方向分别处理源销售订单的预留
     *
     * @param e 操作参数
     */
    private void doReleaseReserve(final EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // 业务方向为正向的单据
        Set<Long> posBillIds = new HashSet<>(dataEntities.length);
        // 业务方向为反向的单据
        Set<Long> negBillIds = new HashSet<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            long id = dataEntity.getLong("id");
            // Direction is read through the scheme reference. "1" marks the bill as reverse and
            // "0" as forward. Any other value, including null, puts the bill in neither set.
            String bizdirection = dataEntity.getString("invscheme.bizdirection");
            if ("1".equals(bizdirection)) {
                negBillIds.add(id);
            } else if ("0".equals(bizdirection)) {
                posBillIds.add(id);
            }
        }
        // Both calls return at once on an empty set, so a batch of only one direction does a
        // single lookup.
        this.release(posBillIds);
        this.unRelease(negBillIds);

    }

    /**
     * 源销售订单已行关闭的分录释放预留
     *
     * @param posBillIds 出库单id
     */
    private void release(Set<Long> posBillIds) {
        if (posBillIds.isEmpty()) {
            return;
        }
        // The lookup returns source ids grouped by source entity key; only the sales order group
        // is used below.
        Map<String, HashSet<Long>> sourceBillMap = BFTrackerServiceHelper.findSourceBills("im_saloutbill",
                posBillIds.toArray(new Long[0]));
        HashSet<Long> sourceIds = sourceBillMap.get("sm_salorder");
        if (sourceIds == null || sourceIds.isEmpty()) {
            return;
        }
        // 查询源单是否存在行关闭
        QFilter qFilter = new QFilter("id", "in", sourceIds);
        // Entry-level filter: one row comes back per source entry with close status "B", which the
        // method comment treats as row-closed.
        qFilter.and("billentry.rowclosestatus", "=", "B");
        DynamicObjectCollection queryCollection = QueryServiceHelper.query("sm_salorder",
                "id,billentry.id,billentry.rowclosestatus", qFilter.toArray());
        Set<Long> entryIds = new HashSet<>();
        for (DynamicObject sourceObj : queryCollection) {
            entryIds.add(sourceObj.getLong("billentry.id"));
        }
        //行关闭的 就释放预留
        if (entryIds.isEmpty()) {
            return;
        }
        // The argument order is entity key, then "rowclose" passed twice, then the closed entry
        // ids.
        Object[] params = new Object[] { "sm_salorder", "rowclose", "rowclose", entryIds };
        OperationResult operationResult = (OperationResult) DispatchServiceHelper
                .invokeBizService("mpscmm", "mscommon",
                        "MpsReserveService", "doReleaseReserveByEntryIds", params);
        // A failed release becomes a KDBizException carrying the service message.
        if (!operationResult.isSuccess()) {
            throw new KDBizException(operationResult.getMessage());
        }

    }

    /**
     * 源销售订单未行关闭的分录恢复预留
     *
     * @param negBillIds 出库单id
     */
    private void unRelease(Set<Long> negBillIds) {
        if (negBillIds.isEmpty()) {
            return;
        }
        //查询源单
        Map<String, HashSet<Long>> sourceBillMap = BFTrackerServiceHelper.findSourceBills("im_saloutbill", negBillIds.toArray(new Long[0]));
        HashSet<Long> sourceIds = sourceBillMap.get("sm_salorder");
        if (sourceIds == null || sourceIds.isEmpty()) {
            return;
        }
        //查询源单未行关闭的分录
        Set<Long> unCloseEntryIds = new HashSet<>(4);
        QFilter qFilter = new QFilter("id", "in", sourceIds);
        // Status "A" selects entries that are not row-closed, which is the reverse of the "B"
        // filter in release.
        qFilter.and("billentry.rowclosestatus", "=", "A");
        DynamicObjectCollection queryCollection = QueryServiceHelper.query("sm_salorder", "id,billentry.id,billentry.rowclosestatus", qFilter.toArray());
        for (DynamicObject sourceObj : queryCollection) {
            unCloseEntryIds.add(sourceObj.getLong("billentry.id"));
        }
        if (unCloseEntryIds.isEmpty()) {
            return;
        }

        // Unlike release, no result is checked here; any failure handling is left to the helper.
        ImECServiceHelper.billRowUnCloseReserveRelease(unCloseEntryIds, "sm_salorder", "rowunclose");


    }

}
