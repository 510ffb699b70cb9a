/*
 * Audits inventory in/out bills. It loads accounting and warehouse fields and runs the template
 * validator for "audit". It then updates stock balances inside the transaction and registers
 * serial-number handling when the transaction ends. Both steps are skipped for bill types in
 * USED_ASYNC_BILL, so for those types this plugin only validates and triggers events. Business
 * events fire for every bill at transaction end. Serial-number work is registered as its own
 * distributed transaction through ECGlobalSession.
 */
package kd.scmc.im.opplugin.tpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.constant.Propagation;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.InvBillHelper;
import kd.scmc.im.business.helper.SerialNumberHelper;
import kd.scmc.im.business.helper.acct.BalanceHelper;
import kd.scmc.im.consts.InvBalanceConst;
import kd.scmc.im.consts.InvBillConst;
import kd.scmc.im.helper.TriggerEventHelper;
import kd.scmc.im.validator.plugin.BillTplBaseValidatorPlugin;

/**
 * <p>
 * Title: BillTplAuditOp.java 实物单据审核操作
 * </p>
 * <p>
 * Description: 实物类的出入库单审核操作插件类
 * </p>
 * 
 */
public final class BillTplAuditOp extends AbstractOperationServicePlugIn {

    private final static Log logger = LogFactory.getLog(BillTplAuditOp.class);

    /** 需要异步执行的单据列表 */
    private static final Set<String> USED_ASYNC_BILL = new HashSet<>(13);
    static {
        // Types listed here skip callBalanceUpdate and callSnService in this plugin; the 21
        // entries are added once, when the class loads.
        USED_ASYNC_BILL.add("im_transdirbill");
        USED_ASYNC_BILL.add("im_materialreqoutbill");
        USED_ASYNC_BILL.add("im_productinbill");
        USED_ASYNC_BILL.add("im_purinbill");
        USED_ASYNC_BILL.add("im_purreceivebill");
        USED_ASYNC_BILL.add("im_saloutbill");
        USED_ASYNC_BILL.add("im_otherinbill");
        USED_ASYNC_BILL.add("im_otheroutbill");
        USED_ASYNC_BILL.add("im_transoutbill");
        USED_ASYNC_BILL.add("im_locationtransfer");
        USED_ASYNC_BILL.add("im_transinbill");
        USED_ASYNC_BILL.add("im_initbill");
        USED_ASYNC_BILL.add("im_mdc_mftproorder");
        USED_ASYNC_BILL.add("im_mdc_mftfeedorder");
        USED_ASYNC_BILL.add("im_mdc_mftreturnorder");
        USED_ASYNC_BILL.add("im_mdc_mftmanuinbill");
        USED_ASYNC_BILL.add("im_mdc_mftreturnbill");
        USED_ASYNC_BILL.add("im_mdc_omcmplinbill");
        USED_ASYNC_BILL.add("im_mdc_omfeedbill");
        USED_ASYNC_BILL.add("im_mdc_omoutbill");
        USED_ASYNC_BILL.add("im_mdc_omreturnbill");
    }

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(InvBillConst.getSelectorListForAcc());
        e.getFieldKeys().add("warehouse");
        e.getFieldKeys().add("stockindate");
        e.getFieldKeys().add("logisticsbill");
        e.getFieldKeys().add("isvirtualbill");
        e.getFieldKeys().add("invtype");
        e.getFieldKeys().add("outinvtype");
        e.getFieldKeys().add("ininvtype");
        e.getFieldKeys().add("isinitbill");
        // 分录序号
        e.getFieldKeys().add("billentry.seq");
        // 领料出库单增加结算组织和成本中心字段
        addMaterialReqOutField(e);
    }

    /**
     *
     * 领料出库单增加结算组织和成本中心字段
     *
     * @param e 预加载字段事件参数
     */
    private void addMaterialReqOutField(final PreparePropertysEventArgs e) {
        // These two keys are added for every bill type, not only material requisition outbound
        // bills.
        e.getFieldKeys().add("settleorg");
        e.getFieldKeys().add("costcenterorg");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Validation runs at once, while validators are added, with the operation key "audit" and
        // the bill entity name.
        BillTplBaseValidatorPlugin tplValidator = new BillTplBaseValidatorPlugin(e, "audit",
                this.billEntityType.getName());
        tplValidator.validate();
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        try (TraceSpan span = Tracer.create("BillTplAuditOp", "beginOperationTransaction")) {
            super.beginOperationTransaction(e);

            // 获取整个单据集合
            DynamicObject[] invBills = e.getDataEntities();
            if (invBills == null || invBills.length == 0) {
                // An empty batch returns quietly here, with no balance update and no error.
                return;
            }

            String entityName = billEntityType.getName();
            // 如果是需要异步的单据则在后续异步线程处理，否则，在事务中处理
            if (!USED_ASYNC_BILL.contains(entityName)) {
                // Only types outside USED_ASYNC_BILL update balances here, inside the audit
                // transaction.
                callBalanceUpdate(invBills, entityName);// 更新存量
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // The operation type comes from the operation metadata. Together with the form id and the
        // options, it tells TriggerEventHelper which events to raise for all audited bills.
        String operate = (String)this.operateMeta.get("type");
        String formId = this.billEntityType.getName();
        TriggerEventHelper triggerEventHelper = new TriggerEventHelper();
        triggerEventHelper.triggerEventByOp(e.getDataEntities(), operate, formId, this.getOption());

        String entityName = billEntityType.getName();
        // 如果是需要异步的单据则在后续异步线程处理，否则，在事务中处理
        if (!USED_ASYNC_BILL.contains(entityName)) {
            callSnService(e.getDataEntities());
        }
    }

    /**
     * 更新存量
     *
     * @param invBills
     * @param formId
     */
    private void callBalanceUpdate(DynamicObject[] invBills, String formId) {
        try (TraceSpan span = Tracer.create("BillTplAuditOp", "callBalanceUpdate")) {
            List<Long> pks = new ArrayList<>(invBills.length + 1);
            for (DynamicObject invBill : invBills) {
                pks.add(invBill.getLong("id"));
            }
            // im_initbill uses the initial balance update. Other types update only if
            // InvBalanceConst.getBalBillList() lists them; unlisted types are left untouched.
            if (formId.equals("im_initbill")) {// 如果是初始化单，调用的处理方式不同
                BalanceHelper.initBalanceUpdate(formId, pks);
            } else if (InvBalanceConst.getBalBillList().contains(formId) ) {
                BalanceHelper.auditBalanceUpdate(formId, pks);
            }
        }
    }

    /**
     * 序列号服务处理
     *
     * @param bills
     */
    private void callSnService(DynamicObject[] bills) {
        if (bills == null || bills.length == 0) {
            return;
        }
        List<Long> hasSNBillIdList = new ArrayList<>(bills.length);

        // The type of the first bill is used for every bill in the batch.
        String billType = bills[0].getDynamicObjectType().getName();
        for (DynamicObject bill : bills) {
            Long billid = (Long)bill.getPkValue();
            // Each primary key is cast to Long. Only bills with serial numbers enabled that are
            // neither virtual nor initial bills are passed on.
            if (SerialNumberHelper.isInvBillEnableSerial(bill) && (!InvBillHelper.isVirtualBill(bill))
                    && !InvBillHelper.isInitBill(bill)) {
                hasSNBillIdList.add(billid);
            }
        }
        // With no qualifying bill, no distributed transaction is started.
        if (hasSNBillIdList.isEmpty()) {
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("BillTplOp:注册序列号处理分布式事务");
        }
        // Starts a new distributed transaction on the scmc route, apart from any current one. It
        // registers SerialNumberAuditECService with the bill type, the operation "audit" and the
        // filtered ids.
        ECGlobalSession.begin("scm_bill_audit", DBRoute.of("scmc"), Propagation.REQUIRES_NEW);
        CommonParam param = new CommonParam();
        param.put("billtype", billType);
        param.put("operate", "audit");
        param.put("billIds", hasSNBillIdList);
        ECGlobalSession.register("scmc", "sbs", "SerialNumberAuditECService", param, "callSnService");
        ECGlobalSession.setBusinessType("snService");
        List<String> businessInfoList = new ArrayList<>(hasSNBillIdList.size());
        for (Long billId : hasSNBillIdList) {
            // Each entry is the type and id joined by "#"; type im_adjustbill with id 1001 gives
            // "im_adjustbill#1001".
            businessInfoList.add(billType + "#" + billId.toString());
        }
        ECGlobalSession.setBusinessInfo(businessInfoList);
        // The registered service call is set to run synchronously rather than asynchronously.
        ECGlobalSession.setAsync(false);
    }

}
