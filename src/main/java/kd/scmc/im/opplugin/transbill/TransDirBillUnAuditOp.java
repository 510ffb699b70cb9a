/*
 * Reverses the audit of direct transfer bills in stages that the operation framework calls in
 * order. First onPreparePropertys loads extra fields, then the per-row return and
 * outsourcing-inbound quantities are zeroed before the transaction. Inside the transaction, linked
 * downstream other-inbound bills are deleted. At its end, a synchronous distributed session is
 * registered for linked pur_moduledelivery bills. Afterwards the reservations on the source
 * transfer-apply rows are adjusted, each change in its own new transaction. A failed downstream
 * delete raises KDBizException and stops the unaudit.
 */
package kd.scmc.im.opplugin.transbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.constant.GlobalSessionType;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scmc.im.business.helper.ApplyBillCloseHelper;
import kd.scmc.im.business.helper.ImECServiceHelper;

public class TransDirBillUnAuditOp extends AbstractOperationServicePlugIn {

	private final static Log logger = LogFactory.getLog(TransDirBillUnAuditOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);

		// Only listed fields are loaded, and later steps here read invscheme, keepertype and
		// oemorg and write the quantity fields below.
		List<String> fields = e.getFieldKeys();
		fields.add("invscheme");
		fields.add("inorg");
		fields.add("transtype");
		fields.add("isfreegift");
		fields.add("warehouse");
		fields.add("location");
		fields.add("outinvstatus");
		fields.add("outinvtype");
		fields.add("project");
		fields.add("ownertype");
		fields.add("owner");
		fields.add("keepertype");
		fields.add("keeper");
		fields.add("outwarehouse");
		fields.add("mainbillentity");
		fields.add("mainbillid");
		fields.add("oemorg");

		// These six quantities must be loaded so that the zeroing in
		// beforeExecuteOperationTransaction is saved with the bill; TransDirSubmitOp sets several
		// of them from qty on submit.
		fields.add("remainreturnqty");
		fields.add("remainreturnbaseqty");
		fields.add("unoeminqty");
		fields.add("unoeminbaseqty");
		fields.add("reloeminqty");
		fields.add("reloeminbaseqty");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		// Only bills that passed validation are touched, and every entry row gets all six
		// quantities reset to zero.
		for (ExtendedDataEntity extEntity : e.getValidExtDataEntities()) {
			DynamicObject entity = extEntity.getDataEntity();
			DynamicObjectCollection entry = entity.getDynamicObjectCollection("billentry");
			for (DynamicObject row : entry) {
				row.set("remainreturnqty", BigDecimal.ZERO);
				row.set("remainreturnbaseqty", BigDecimal.ZERO);
				row.set("unoeminqty", BigDecimal.ZERO);
				row.set("unoeminbaseqty", BigDecimal.ZERO);
				row.set("reloeminqty", BigDecimal.ZERO);
				row.set("reloeminbaseqty", BigDecimal.ZERO);
			}
		}
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// Deleting here puts the downstream delete inside the unaudit transaction, so its
		// KDBizException stops the unaudit.
		deleteOtherInBill(e.getDataEntities());
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		callSrmService(dataEntities);
	}

	/**
	 * A bill qualifies only when its scheme number is "318", it is neither charge-off nor charged
	 * off, and at least one row has keepertype bd_supplier with oemorg set. One such row is
	 * enough: a bill whose rows are a customer-kept row and then a supplier-kept row with oemorg
	 * is added on the second row, and the loop breaks.
	 */
	private void deleteOtherInBill(DynamicObject[] dataEntities) {
		Set<Object> ids = new HashSet<>(dataEntities.length);
		for (DynamicObject data : dataEntities) {

			// Assumes every bill has an inventory scheme, since invscheme is dereferenced without
			// a null check.
			boolean isPushEntry = !data.getBoolean("ischargeoff") && !data.getBoolean("ischargeoffed")
					&& "318".equals(data.getDynamicObject("invscheme").getString("number"));

			if (isPushEntry) {

				DynamicObjectCollection billEntryList = data.getDynamicObjectCollection("billentry");
				for (DynamicObject entry : billEntryList) {
					if ("bd_supplier".equals(entry.getString("keepertype")) && entry.getDynamicObject("oemorg") != null) {
						ids.add(data.getPkValue());
						break;
					}
				}

			}

		}
		if (ids.isEmpty()) {
			return;
		}
		// The pk values collected in ids are copied into a Long array, so they must be Long
		// values; the tracker then returns target bill ids grouped by entity name.
		Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("im_transdirbill",
				ids.toArray(new Long[0]));
		if (targetBills.containsKey("im_otherinbill")) {
			HashSet<Long> inTargetBillIdSet = targetBills.get("im_otherinbill");
			// All linked other-inbound bills are deleted in one call, and any failure in the
			// result rejects the whole unaudit with a message saying a downstream other-inbound
			// bill is not in draft state.
			OperationResult result = OperationServiceHelper.executeOperate("delete", "im_otherinbill",
					inTargetBillIdSet.toArray(), OperateOption.create());
			if (!result.isSuccess()) {
				String msg = ResManager.loadKDString("下游其他入库单非暂存状态，不允许反审核。", "IM-E-387607",
						"scmc-im-opplugin");
				throw new KDBizException(msg);
			}
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// Runs after the main transaction, so reservation changes see the committed unaudit.
		doUnReleaseReserve(e);
	}

	/**
	 * 存在下游pur_moduledelivery单据时，注册分布式事务调用SRM服务
	 * 
	 * @param dataEntities
	 */
	private void callSrmService(DynamicObject[] dataEntities) {
		// The source entity name comes from the inherited billEntityType, that is, the bill type
		// this plugin is running on.
		String srcBillType = billEntityType.getName();
		List<Long> sourceIds = new ArrayList<Long>(dataEntities.length);
		for (DynamicObject dataEntity : dataEntities) {
			long id = dataEntity.getLong("id");
			sourceIds.add(id);
		}
		// Empty only when the operation carries no bills.
		if (sourceIds.isEmpty()) {
			return;
		}
		Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(srcBillType,
				sourceIds.toArray(new Long[0]));
		if (targetBills == null || targetBills.isEmpty()) {
			return;
		}
		// Targets of any other entity type are ignored here.
		Set<Long> targetIdsSet = targetBills.get("pur_moduledelivery");
		if (targetIdsSet == null || targetIdsSet.isEmpty()) {
			return;
		}
		List<Long> targetIds = targetIdsSet.stream().collect(Collectors.toList());
		Map<String, Object> param = new HashMap<String, Object>(16);
		param.put("ids", targetIds);
		param.put("entityName", "pur_moduledelivery");
		if (logger.isDebugEnabled()) {
			logger.debug("im_transdirbill_unaudit:注册分布式事务");
		}
		// begin must come before register and the setters, which configure this session: the
		// registered service receives the pur_moduledelivery ids under "param".
		ECGlobalSession.begin("im_transdirbill_unaudit", DBRoute.of("scm"), GlobalSessionType.COMBINATION);
		CommonParam commonParam = new CommonParam();
		commonParam.put("param", param);
		ECGlobalSession.register("scmc", "im", "TransDirUnAuditCallSrmService", commonParam, "callSrmService");
		ECGlobalSession.setBusinessType("deleteSrmBill");

		List<String> businessInfoList = new ArrayList<>(sourceIds.size());
		for (Long billId : sourceIds) {
			// Each business info entry is entity name, "#", bill id, e.g. bill 1001 gives
			// "im_transdirbill#1001".
			businessInfoList.add(srcBillType + "#" + billId.toString());
		}

		ECGlobalSession.setBusinessInfo(businessInfoList);
		// The registered SRM call is run synchronously rather than asynchronously.
		ECGlobalSession.setAsync(false);
	}

	/**
	 * Bills are split by their scheme's bizdirection into red and blue sets, their upstream links
	 * are loaded, and each linked transfer-apply bill is sorted into the red or blue source set.
	 * The red sources then get a row-close reservation release and the blue sources a row-unclose
	 * one.
	 */
	private void doUnReleaseReserve(AfterOperationArgs e) {

		DynamicObject[] dataEntities = e.getDataEntities();
		Set<Long> blueIds = new HashSet<>(dataEntities.length);
		Set<Long> redIds = new HashSet<>(dataEntities.length);

		for (DynamicObject dataEntity : dataEntities) {
			long id = dataEntity.getLong("id");
			DynamicObject invScheme = dataEntity.getDynamicObject("invscheme");
			String bizDirection = invScheme.getString("bizdirection");
			// Only "1" counts as red; any other value, including null, makes the bill blue.
			if ("1".equals(bizDirection)) {
				redIds.add(id);
			} else {
				blueIds.add(id);
			}
		}

		// Both kinds are merged so the link nodes are loaded with one tracker call.
		Set<Long> ids = new HashSet<>(16);
		ids.addAll(blueIds);
		ids.addAll(redIds);

		Map<Long, BFRowLinkUpNode> linkUpNodeMap = BFTrackerServiceHelper.loadBillLinkUpNodes("im_transdirbill",
				ids.toArray(new Long[0]), false);
		// The main table id restricts findSourceNodes to transfer-apply source rows, so links to
		// other upstream bill types are skipped.
		TableDefine tableDefine = EntityMetadataCache.loadMainTableDefine("im_transapply");
		Long tableId = tableDefine.getTableId();
		Set<Long> blueSrcIds = new HashSet<>(dataEntities.length);
		Set<Long> redSrcIds = new HashSet<>(dataEntities.length);
		// The map key is one of this operation's bill ids. It decides whether
		// the linked apply bill counts as a red or a blue source. An apply bill linked to both
		// kinds lands in both sets.
		for (Map.Entry<Long, BFRowLinkUpNode> linkUpNodeEntry : linkUpNodeMap.entrySet()) {
			Long billId = linkUpNodeEntry.getKey();
			BFRowLinkUpNode value = linkUpNodeEntry.getValue();
			List<BFRowLinkUpNode> sourceNodes = value.findSourceNodes(tableId);
			for (BFRowLinkUpNode sourceNode : sourceNodes) {
				BFRowId rowId = sourceNode.getRowId();
				Long srcBillId = rowId.getBillId();
				if (blueIds.contains(billId)) {
					blueSrcIds.add(srcBillId);
				} else if (redIds.contains(billId)) {
					redSrcIds.add(srcBillId);
				}

			}
		}

		// Red is processed before blue, and each method returns early on an empty set.
		redBillUnAuditUnRelease(redSrcIds);
		blueBillUnAuditRelease(blueSrcIds);

	}

	private void redBillUnAuditUnRelease(Set<Long> redSrcIds) {
		if (redSrcIds.isEmpty()) {
			return;
		}
		// Only the entry ids the helper returns for code "D" are released; none means nothing to
		// do.
		Set<Long> entryIds = ApplyBillCloseHelper.getTansApplyEntryIds(redSrcIds, "D");
		if (entryIds.isEmpty()) {
			return;
		}
		// requiresNew runs the release in a separate transaction, so its commit or rollback is
		// independent of the caller's; try-with-resources closes the handle.
		try (TXHandle tx = TX.requiresNew("reserveTX")) {
			ImECServiceHelper.billRowCloseReserveRelease(entryIds, "im_transapply", "rowclose");
		}
	}

	private void blueBillUnAuditRelease(Set<Long> blueSrcIds) {
		if (blueSrcIds.isEmpty()) {
			return;
		}

		// Blue counterpart: entries returned for code "C" are passed to the row-unclose
		// reservation service.
		Set<Long> entryIds = ApplyBillCloseHelper.getTansApplyEntryIds(blueSrcIds, "C");
		if (entryIds.isEmpty()) {
			return;
		}
		try (TXHandle tx = TX.requiresNew("reserveTX")) {
			ImECServiceHelper.billRowUnCloseReserveRelease(entryIds, "im_transapply", "rowunclose");
		}
	}
}
