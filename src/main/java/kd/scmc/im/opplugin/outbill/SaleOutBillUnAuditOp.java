/*
 * Runs when sales outbound bills are un-audited, undoing what audit set up. Before the operation
 * transaction it asks the AR service to undo auto-verification when the AR app exists. Inside the
 * transaction it zeroes each entry's return, price-join and confirm quantities. At the end it
 * deletes channel delivery records, adjusts reservations on source sales order rows according to
 * the inventory scheme's direction, and registers a credit-control call. The end-step helpers
 * throw KDBizException when a called service reports failure, which stops the un-audit.
 */
package kd.scmc.im.opplugin.outbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.creditcontrol.helper.CreditAppParamHelper;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.ext.consumer.ECServiceHelper;
import kd.bos.kdtx.sdk.ext.consumer.ECServiceSwitch;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scmc.im.business.helper.ImECServiceHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.business.helper.SystemCallParamHelper;
import kd.scmc.im.business.helper.logisticsbill.LogisticsBillHelper;

import org.apache.commons.lang3.StringUtils;

public class SaleOutBillUnAuditOp extends AbstractOperationServicePlugIn {

	protected final static Log logger = LogFactory.getLog(SaleOutBillUnAuditOp.class);

	/**
	 * Used three ways: as the name when a new distributed session is begun, as the registered
	 * service name, and as the session's business type.
	 */
	private static final String CCM_AUTOCLOSE_RETURNSRC_ECSERVICE = "CcmAutoCloseReturnSrcECService";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Only fields listed here are loaded onto the data entities, so every field the later
		// steps read or set must be added; invscheme is needed for the invscheme.bizdirection read
		// in doReleaseReserve.
		e.getFieldKeys().add("biztype");
		e.getFieldKeys().add("supplytrans");// 供应方事务处理状态
		e.getFieldKeys().add("invscheme");// 出入库方案

		e.getFieldKeys().add("remainreturnqty");// 可退货数量
		e.getFieldKeys().add("remainreturnbaseqty");// 可退货基本数量
		e.getFieldKeys().add("remainjoinpriceqty");// 可接价数量
		e.getFieldKeys().add("remainjoinpricebaseqty");// 可接价基本数量
		e.getFieldKeys().add("returnqty");// 累计退货数量
		e.getFieldKeys().add("returnbaseqty");// 累计退货基本数量
		e.getFieldKeys().add("joinpriceqty");// 累计接价数量
		e.getFieldKeys().add("joinpricebaseqty");// 累计接价基本数量

		// 核销相关字段
		e.getFieldKeys().add("verifyqty");// 累计核销数量
		e.getFieldKeys().add("verifybaseqty");// 累计核销基本数量
		e.getFieldKeys().add("unverifyqty");// 可核销数量
		e.getFieldKeys().add("unverifybaseqty");// 可核销基本数量
		e.getFieldKeys().add("entrustverifyqty");
		e.getFieldKeys().add("entrustverifybaseqty");
		e.getFieldKeys().add("entrustunverifyqty");
		e.getFieldKeys().add("entrustunverifybaseqty");

		e.getFieldKeys().add("isinitbill");// 期初录入标识

		// 复核相关字段
		e.getFieldKeys().add("joincfmqty");
		e.getFieldKeys().add("joincfmbaseqty");
		e.getFieldKeys().add("remaincfmqty");
		e.getFieldKeys().add("remaincfmbaseqty");

	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);

	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		logger.info("SaleOutBillUnAuditOp:判断反核销接口");
		// 适配ap
		if (MetaDataHelper.isBizAppExistAp()) {
			DynamicObject[] invBills = e.getDataEntities();
			// The array keeps one slot per bill, so a logistics bill leaves a null at its index
			// instead of shrinking the array; e.g. three bills with the second a logistics bill
			// give [pk1, null, pk3].
			Object[] billpks = new Object[invBills.length];
			for (int i = 0; i < invBills.length; i++) {
				DynamicObject invBill = invBills[i];
				boolean isLogisticsBill = LogisticsBillHelper.isLogisticsBill(invBill);
				if (!isLogisticsBill) {
					billpks[i] = invBill.getPkValue();
				}
			}

			DispatchServiceHelper.invokeBizService("fi", "ar", "arautoverify", "unAutoVerify",
					new Object[] { billpks, true });
			logger.info("SaleOutBillUnAuditOp:调用反核销接口");

		}

	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);

		DynamicObject[] bills = e.getDataEntities();
		
		// Done inside the transaction so the zeroed quantities are saved together with the
		// un-audit.
		dealQtyField(bills);
	}

	/**
	 * For every entry of each bill, sets twelve quantity fields to zero: cumulative and remaining
	 * return, price-join and confirm quantities, each in unit and base unit; e.g. an entry with
	 * returnqty 5 and remainreturnqty 3 ends with both at 0.
	 */
	private void dealQtyField(DynamicObject[] bills) {
		for (DynamicObject bill : bills) {
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			for (DynamicObject entry : entrys) {
				entry.set("returnbaseqty", BigDecimal.ZERO);// 累计退货基本数量
				entry.set("returnqty", BigDecimal.ZERO);// 累计退货数量
				entry.set("remainreturnqty", BigDecimal.ZERO);// 可退货数量
				entry.set("remainreturnbaseqty", BigDecimal.ZERO);// 可退货基本数量
				entry.set("joinpriceqty", BigDecimal.ZERO);// 累计接价数量
				entry.set("joinpricebaseqty", BigDecimal.ZERO);// 累计接价基本数量
				entry.set("remainjoinpriceqty", BigDecimal.ZERO);// 可接价数量
				entry.set("remainjoinpricebaseqty", BigDecimal.ZERO);// 可接价基本数量
				entry.set("joincfmqty", BigDecimal.ZERO);
				entry.set("joincfmbaseqty", BigDecimal.ZERO);
				entry.set("remaincfmqty", BigDecimal.ZERO);
				entry.set("remaincfmbaseqty", BigDecimal.ZERO);
			}
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		// Runs first, so if it throws, the reserve and credit steps below are not reached.
		deleteDeliveryRecord(e.getDataEntities());
		// 联动预留
		doReleaseReserve(e);
		// 用信额度
		creditCtrl(e);

	}

	/**
	 * Acts only under the new credit control. It gathers the ids of all bills and their entries,
	 * builds "entityName#billId" strings as business info, and registers an asynchronous call to
	 * the ccm service with operateKey rowunclose.
	 */
	public void creditCtrl(EndOperationTransactionArgs e) {
		if (CreditAppParamHelper.useNewCreditCtl()) {
			DynamicObject[] billdatas = e.getDataEntities();
			if (billdatas != null && billdatas.length != 0) {
				// The entity name is taken from the first bill and used for every bill's business
				// info.
				String entityName = billdatas[0].getDynamicObjectType().getName();
				Set<Long> billIdSet = new HashSet<>(billdatas.length);
				// Sized by bill count only as a starting capacity; the set grows when there are
				// more entries.
				Set<Long> entryIdSet = new HashSet<>(billdatas.length);
				for (DynamicObject dy : billdatas) {
					billIdSet.add(dy.getLong("id"));
					DynamicObjectCollection entrys = dy.getDynamicObjectCollection("billentry");
					Iterator<DynamicObject> iter = entrys.iterator();
					while (iter.hasNext()) {
						DynamicObject entry = iter.next();
						Long entryId = entry.getLong("id");
						entryIdSet.add(entryId);
					}
				}

				// 业务信息：实体名#单据id
				List<String> businessInfo = new ArrayList<>(billIdSet.size());
				for (Long businessId : billIdSet) {
					// E.g. bill id 100 with entity name X gives the string "X#100".
					businessInfo.add(entityName + "#" + businessId);
				}

				// 服务名，服务方法名称，通用参数
				CommonParam param = new CommonParam();
				param.put("billIds", billIdSet.toArray(new Long[0]));
				param.put("entryIds", entryIdSet.toArray(new Long[0]));
				param.put("operateKey", "rowunclose");
				param.put("otherParam", new HashMap<String, Object>());

				// Joins a distributed session that already exists; otherwise begins one on the scm
				// route so the register call below has a session to attach to.
				if (!ECGlobalSession.isExistDtx())
					ECGlobalSession.begin(CCM_AUTOCLOSE_RETURNSRC_ECSERVICE, DBRoute.of("scm"));

				ECGlobalSession.register("scmc", "ccm", CCM_AUTOCLOSE_RETURNSRC_ECSERVICE, param);
				ECGlobalSession.setBusinessType(CCM_AUTOCLOSE_RETURNSRC_ECSERVICE);
				ECGlobalSession.setBusinessInfo(businessInfo);
				// The registered call runs asynchronously, not inline with this operation.
				ECGlobalSession.setAsync(true);
			}
		}
	}

	/**
	 * Sorts bills by the scheme's business direction: "1" (reverse) goes to release, "0" (forward)
	 * to unRelease, and any other value, including null, is ignored. Reverse bills are handled
	 * first.
	 */
	private void doReleaseReserve(EndOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		Set<Long> posBillIds = new HashSet<>(dataEntities.length);
		Set<Long> negBillIds = new HashSet<>(dataEntities.length);
		for (DynamicObject dataEntity : dataEntities) {
			long id = dataEntity.getLong("id");
			String bizdirection = dataEntity.getString("invscheme.bizdirection");
			if ("1".equals(bizdirection)) {
				// 反向
				negBillIds.add(id);
			} else if ("0".equals(bizdirection)) {
				// 正向
				posBillIds.add(id);
			}
		}
		// 释放预留-[反向单据]
		release(negBillIds);
		// 释放反预留-[正向单据]
		unRelease(posBillIds);
	}

	/**
	 * Finds the sales orders each reverse bill was built from through BOTP tracking, queries their
	 * entries whose row-close status is B (closed), and asks the reserve service to release
	 * reservations on those entry ids.
	 */
	private void release(Set<Long> negBillIds) {
		if (negBillIds.isEmpty()) {
			return;
		}
		Map<String, HashSet<Long>> sourceBillMap = BFTrackerServiceHelper.findSourceBills("im_saloutbill",
				negBillIds.toArray(new Long[0]));

		// Source bills of other entity types in the map are ignored.
		HashSet<Long> sourceIds = sourceBillMap.get("sm_salorder");
		if (sourceIds != null && !sourceIds.isEmpty()) {
			QFilter qFilter = new QFilter("id", "in", sourceIds);
			// 找到满足条件的单据行已关闭的源单
			qFilter.and("billentry.rowclosestatus", "=", "B");
			DynamicObjectCollection queryCollection = QueryServiceHelper.query("sm_salorder",
					"id,billentry.id,billentry.rowclosestatus", qFilter.toArray());

			Set<Long> entryIds = new HashSet<>();
			// The query returns one row per matching order entry, so each row yields one entry id;
			// duplicates collapse in the set.
			for (DynamicObject sourceObj : queryCollection) {
				// 获取执行行关闭的源单分录id
				entryIds.add(sourceObj.getLong("billentry.id"));
			}

			// No closed rows means nothing to release, so the reserve service is not called.
			if (entryIds.isEmpty()) {
				return;
			}

			// 对已行关闭的销售订单分录释放预留
			OperationResult operationResult = (OperationResult) DispatchServiceHelper.invokeBizService("mpscmm",
					"mscommon", "MpsReserveService", "doReleaseReserveByEntryIds",
					new Object[] { "sm_salorder", "rowclose", "rowclose", entryIds });
			// A failed release throws with the service's own message, which stops the operation.
			if (!operationResult.isSuccess()) {
				throw new KDBizException(operationResult.getMessage());
			}
		}
	}

	/**
	 * Mirror of release for forward bills: keeps source sales order entries with row-close status
	 * A (not closed) and passes them to the row-unclose reserve helper.
	 */
	private void unRelease(Set<Long> posBillIds) {
		if (posBillIds.isEmpty()) {
			return;
		}
		Map<String, HashSet<Long>> sourceBillMap = BFTrackerServiceHelper.findSourceBills("im_saloutbill",
				posBillIds.toArray(new Long[0]));

		HashSet<Long> sourceIds = sourceBillMap.get("sm_salorder");
		if (sourceIds != null && !sourceIds.isEmpty()) {

			// A starting capacity only; the set grows as needed.
			Set<Long> unCloseEntryIds = new HashSet<>(4);

			QFilter qFilter = new QFilter("id", "in", sourceIds);
			// 找到满足条件的单据行关闭状态为未关闭的源单
			qFilter.and("billentry.rowclosestatus", "=", "A");

			DynamicObjectCollection queryCollection = QueryServiceHelper.query("sm_salorder",
					"id,billentry.id,billentry.rowclosestatus", qFilter.toArray());

			for (DynamicObject sourceObj : queryCollection) {
				// 获取为未执行行关闭的源单分录id
				unCloseEntryIds.add(sourceObj.getLong("billentry.id"));
			}
			// Skips the helper call when no open rows were found.
			if (unCloseEntryIds.isEmpty()) {
				return;
			}
			ImECServiceHelper.billRowUnCloseReserveRelease(unCloseEntryIds, "sm_salorder", "rowunclose");

		}
	}

	/**
	 * Runs only when the KC0002 setting in sbs_intersystemcallconf is enabled. It asks the drp bbc
	 * service to handle the bills, then either hands the bill-number map to an
	 * eventual-consistency service or calls the occ service directly, checking each direct result
	 * with showErrorMsg.
	 */
	private void deleteDeliveryRecord(DynamicObject[] curBills) {
		// 先判断是否开启全渠道
		if (!SystemCallParamHelper.isEnable("sbs_intersystemcallconf", "KC0002")) {
			return;
		}
		// Maps bill id to bill number so showErrorMsg can report failures by number instead of id.
		Map<Long, String> billNoMap = new HashMap<>(curBills.length);
		List<Long> billIds = new ArrayList<>(curBills.length);
		for (DynamicObject bill : curBills) {
			Long pk = bill.getLong("id");
			String billNo = bill.getString("billno");
			billIds.add(pk);
			billNoMap.put(pk, billNo);
		}
		logger.info("删除渠道云发货记录-开始:" + StringUtils.join(billIds, ","));
		@SuppressWarnings("unchecked")
		Map<Object, Object> result = (Map<Object, Object>) DispatchServiceHelper.invokeBizService("drp", "bbc",
				"BBCBosExtendService", "isSaloutbillUnaudit", new Object[] { billIds });
		// Throws before the occ step if the first service reports failure.
		showErrorMsg(result, billNoMap);
		// With the switch on, the occ deletion is queued through ECServiceHelper and no result is
		// checked here; with it off, the call is synchronous and its result is checked.
		if (ECServiceSwitch.isOpened()) {
			CommonParam commonParam = CommonParam.valueOf(billNoMap);
			ECServiceHelper.execute("im_saleoutbill_unaudit", "delete_occ", "occ", "ocbsoc", "OCBSOCBosExtendEventualServiceImpl", commonParam);
		} else {
			@SuppressWarnings("unchecked")
			Map<Object, Object> occResult = (Map<Object, Object>) DispatchServiceHelper.invokeBizService("occ", "ocbsoc",
					"OCBSOCBosExtendService", "isSaloutbillUnaudit", new Object[] { billIds });
			showErrorMsg(occResult, billNoMap);
			logger.info("删除全渠道云发货记录-结束");
		}
	}

	/**
	 * A null or empty result counts as success. Otherwise a false "result" builds the localized
	 * failure text with the service's "msg" and appends the failed bills' numbers in brackets,
	 * then throws; e.g. ids [101, 102] mapped to "A01" and "A02" give "...[A01,A02]".
	 */
	private void showErrorMsg(Map<Object, Object> result, Map<Long, String> billNoMap) {
		if (result == null || result.isEmpty()) {
			return;
		}
		Boolean isSuccess = (Boolean) result.get("result");
		if (!isSuccess) {
			StringBuilder errorMsg = new StringBuilder();
			String message = (String) result.get("msg");
			Object[] billIds = (Object[]) result.get("billIds");
			String str = ResManager.loadKDString("反审核失败，原因：{0}。", "SaleOutBillUnAuditOp_0", "scmc-im-opplugin", message);
			errorMsg.append(str);
			errorMsg.append("[");
			for (int i = 0; i < billIds.length; i++) {
				Object billId = billIds[i];
				// Converts through toString so ids returned as Integer, Long or String all match
				// the Long keys; ids without a bill number are left out.
				String billNo = billNoMap.get(Long.valueOf(billId.toString()));
				if (!StringUtils.isEmpty(billNo)) {
					if (i > 0) {
						errorMsg.append(",");
					}
					errorMsg.append(billNo);
				}
			}
			errorMsg.append("]");
			logger.info("删除渠道云发货记录-失败" + errorMsg);
			throw new KDBizException(errorMsg.toString());
		}
	}
}
