/*
 * Prepares and post-processes audited material requisition out bills. onPreparePropertys loads the
 * fields that the later steps read and write. beginOperationTransaction seeds each entry's
 * settled, returned and purchased counters before the audit is saved. After the transaction,
 * doReleaseReserve follows each out bill back to its upstream material requisition bills. It then
 * passes the entry ids of blue-direction sources to row close and those of red-direction sources
 * to row unclose, each in a new transaction.
 */
package kd.scmc.im.opplugin.outbill;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.consts.BizTypeConsts;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scmc.im.business.helper.ApplyBillCloseHelper;
import kd.scmc.im.business.helper.ImECServiceHelper;

public class MaterialReqOutBillAuditOp extends AbstractOperationServicePlugIn {
	/**
	 * Adds the fields that beginOperationTransaction and doReleaseReserve read or set, so they are
	 * loaded into the data entities before those steps run.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("biztype");
		e.getFieldKeys().add("invscheme");
		e.getFieldKeys().add("amount");
		e.getFieldKeys().add("qty");
		e.getFieldKeys().add("baseqty");
		
		//VMI结算数量
		e.getFieldKeys().add("vmisettleqty");
		e.getFieldKeys().add("vmisettlebaseqty");
		e.getFieldKeys().add("vmiremainsettleqty");
		e.getFieldKeys().add("vmiremainsettlebaseqty");
		//退料数量
		e.getFieldKeys().add("returnqty");
		e.getFieldKeys().add("remainreturnqty");
		e.getFieldKeys().add("returnbaseqty");
		e.getFieldKeys().add("remainreturnbaseqty");
		//采购数量、金额
		e.getFieldKeys().add("purchasedqty");
		e.getFieldKeys().add("remainpurqty");
		e.getFieldKeys().add("purchasedamount");
		e.getFieldKeys().add("remainpuramount");
	}
	
	/**
	 * Sets each entry to a "nothing consumed yet" state: every done counter becomes zero and every
	 * remaining counter equals the entry's full qty, baseqty or amount.
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] bills = e.getDataEntities();
		for (DynamicObject bill : bills) {
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			for (DynamicObject entry : entrys) {
				BigDecimal baseQty = entry.getBigDecimal("baseqty");
				BigDecimal qty = entry.getBigDecimal("qty");
				
				// VMI settlement counters are reset only when the bill's business type is one of
				// the two VMI types. Return and purchase counters are reset for every bill.
				DynamicObject bizType = bill.getDynamicObject("biztype");
				if (BizTypeConsts.BIZTYPE_MOUTRETURN_VMI.equals(bizType.getPkValue()) || BizTypeConsts.BIZTYPE_MOUT_VMI.equals(bizType.getPkValue())) {
					entry.set("vmisettleqty", BigDecimal.ZERO);
					entry.set("vmiremainsettleqty", qty);
					entry.set("vmisettlebaseqty", BigDecimal.ZERO);
					entry.set("vmiremainsettlebaseqty", baseQty);
				}
				entry.set("returnqty", BigDecimal.ZERO);
				// For example, an entry with qty 10 and baseqty 20 gets returnqty 0,
				// remainreturnqty 10, returnbaseqty 0 and remainreturnbaseqty 20.
				entry.set("remainreturnqty", qty);
				entry.set("returnbaseqty", BigDecimal.ZERO);
				entry.set("remainreturnbaseqty", baseQty);
				
				BigDecimal amount = entry.getBigDecimal("amount");
				entry.set("purchasedqty", BigDecimal.ZERO);
				entry.set("remainpurqty", qty);
				entry.set("purchasedamount", BigDecimal.ZERO);
				// The remaining purchase amount is seeded from the entry amount, just as the
				// remaining quantity is seeded from qty.
				entry.set("remainpuramount", amount);
			}
		}
	}
	
	/**
	 * Runs after the operation transaction has executed, so the bills it reads are the ones just
	 * audited.
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// 处理物料需求单的关闭，解除预留占用
		doReleaseReserve(e);
	}

	/**
	 * Splits the audited bills by direction, looks up their upstream material requisition bills,
	 * and routes each source id to close or unclose.
	 */
	private void doReleaseReserve(AfterOperationArgs e){
		// 传递进来的是当前单
		DynamicObject[] dataEntities = e.getDataEntities();
		// 当前单中蓝字的id
		Set<Long> blueIds = new HashSet<>(dataEntities.length);
		// 当前单中红字的id
		Set<Long> redIds = new HashSet<>(dataEntities.length);
		for (DynamicObject dataEntity : dataEntities) {
			long id = dataEntity.getLong("id");
			// 判断单据的业务方向
			DynamicObject invScheme = dataEntity.getDynamicObject("invscheme");
			String bizDirection = invScheme.getString("bizdirection");
			// Only bizdirection "1" counts as red. Any other value, including an empty string,
			// puts the bill in the blue set.
			if ("1".equals(bizDirection)){
				// 红字
				redIds.add(id);
			}else {
				// 蓝字
				blueIds.add(id);
			}
		}
		// 蓝字、红字id
		Set<Long> ids = new HashSet<>(dataEntities.length);
		ids.addAll(blueIds);
		ids.addAll(redIds);
		// 查询当前单的上游节点
		Map<Long, BFRowLinkUpNode> longBFRowLinkUpNodeMap = BFTrackerServiceHelper.loadBillLinkUpNodes(
				"im_materialreqoutbill", ids.toArray(new Long[0]), false);
		// 获得物料需求单对应的表id。
		TableDefine tableDefine = EntityMetadataCache.loadMainTableDefine("im_materialreqbill");
		Long tableId = tableDefine.getTableId();
		// 蓝字、红字对应的物料需求单id集合
		Set<Long> blueSrcIds = new HashSet<>(dataEntities.length);
		Set<Long> redSrcIds = new HashSet<>(dataEntities.length);
		// Each out bill id is paired with its link-up node. Only source nodes from the material
		// requisition bill's main table are kept.
		for (Map.Entry<Long, BFRowLinkUpNode> longBFRowLinkUpNodeEntry : longBFRowLinkUpNodeMap.entrySet()) {
			// 获取出库单id
			Long outBillId = longBFRowLinkUpNodeEntry.getKey();
			// 出库单id对应的上游节点
			BFRowLinkUpNode value = longBFRowLinkUpNodeEntry.getValue();
			// 根据表id查询
			List<BFRowLinkUpNode> sourceNodes = value.findSourceNodes(tableId);
			// 对上游节点（物料需求单）的集合处理
			for (BFRowLinkUpNode sourceNode : sourceNodes) {
				// 每一个上游节点
				BFRowId rowId = sourceNode.getRowId();
				// 获得该行data的id
				Long srcBillId = rowId.getBillId();
				// 判断
				if (blueIds.contains(outBillId)){
					blueSrcIds.add(srcBillId);
				} else if (redIds.contains(outBillId)) {
					redSrcIds.add(srcBillId);
				}
			}
		}
		// 处理蓝字单 ：物料需求单的行关闭，解除预留占用
		blueBillAuditRelease(blueSrcIds);
		// 处理红字单 ：物料需求单的行反关闭
		redBillAuditUnRelease(redSrcIds);
	}

	private void redBillAuditUnRelease(Set<Long> redSrcIds) {
		// Nothing to unclose when no red out bill has a material requisition source.
		if (redSrcIds.isEmpty()){
			return;
		}
		// 查出物料需求单的所有分录id
		Set<Long> entryIds = ApplyBillCloseHelper.getMaterialReqBillEntryIds(redSrcIds, "C");
		if (entryIds.isEmpty()){
			return;
		}
		// Opens a new transaction named reserveTX, separate from the operation's own.
		// Try-with-resources closes the handle when the call returns or throws.
		try(final TXHandle tx = TX.requiresNew("reserveTX")) {
			// 处理物料需求单的反关闭
			ImECServiceHelper.billRowUnCloseReserveRelease(entryIds,"im_materialreqbill","rowunclose");
		}
	}

	private void blueBillAuditRelease(Set<Long> blueSrcIds) {
		// Nothing to close when no blue out bill has a material requisition source.
		if (blueSrcIds.isEmpty()){
			return;
		}
		// 查出物料需求单的所有分录id
		Set<Long> entryIds = ApplyBillCloseHelper.getMaterialReqBillEntryIds(blueSrcIds, "D");
		if (entryIds.isEmpty()){
			return;
		}
		try(final TXHandle tx = TX.requiresNew("reserveTX")) {
			// 处理物料需求单的关闭
			ImECServiceHelper.billRowCloseReserveRelease(entryIds,"im_materialreqbill","rowclose");
		}
	}
}
