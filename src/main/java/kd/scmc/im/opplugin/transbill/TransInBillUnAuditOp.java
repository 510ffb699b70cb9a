/*
 * Undoes the audit-time reservation handling when transfer-in bills are unaudited, reversing the
 * call chosen for each colour. Bills are split into red and blue by invscheme bizdirection and
 * traced upstream through link nodes. Only source bills in the im_transapply main table are kept.
 * Applications behind red bills now get the row-close release with filter "D", and those behind
 * blue bills get the row-unclose call with filter "C". Each call runs in its own requiresNew
 * transaction named reserveTX, and nothing is opened when a set or its entry lookup comes back
 * empty.
 */
package kd.scmc.im.opplugin.transbill;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scmc.im.business.helper.ApplyBillCloseHelper;
import kd.scmc.im.business.helper.ImECServiceHelper;

public class TransInBillUnAuditOp extends AbstractOperationServicePlugIn{
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// invscheme is required, because doUnReleaseReserve reads its bizdirection for every bill.
		e.getFieldKeys().add("invscheme");
		e.getFieldKeys().add("outlocation");
		e.getFieldKeys().add("outwarehouse");
		e.getFieldKeys().add("isovertrans");
		e.getFieldKeys().add("mainbillentryid");
		e.getFieldKeys().add("mainbillid");
		e.getFieldKeys().add("mainbillentity");
		e.getFieldKeys().add("transitowner");
	}
	
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
	}
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// Runs after the operation transaction; endOperationTransaction above adds nothing to the
		// base call.
		doUnReleaseReserve(e); 
	}

	private void doUnReleaseReserve(AfterOperationArgs e) {
		//蓝字调入单反预留，红字调入单释放预留
		DynamicObject[] dataEntities = e.getDataEntities();
		//蓝字调入单id
		Set<Long> blueIds = new HashSet<>(dataEntities.length);
		//红字调入单id
		Set<Long> redIds = new HashSet<>(dataEntities.length);
		Set<Long> ids = new HashSet<>(dataEntities.length);
		for (DynamicObject dataEntity : dataEntities) {
			long id = dataEntity.getLong("id");
			DynamicObject invScheme = dataEntity.getDynamicObject("invscheme");
			// Throws if a bill has no invscheme.
			String bizDirection = invScheme.getString("bizdirection");
			// Direction "1" means red; every other value, null included, counts as blue, the same
			// rule the audit plugin uses.
			if("1".equals(bizDirection)) {
				redIds.add(id);
			}else {
				blueIds.add(id);
			}
		}
		// Because the colour sets are disjoint, ids holds each unaudited bill exactly once.
		ids.addAll(blueIds);
		ids.addAll(redIds);
		Map<Long, BFRowLinkUpNode> longBFRowLinkUpNodeMap = BFTrackerServiceHelper.loadBillLinkUpNodes("im_transinbill", ids.toArray(new Long[0]), false);
		TableDefine tableDefine = EntityMetadataCache.loadMainTableDefine("im_transapply");
		// This table id restricts findSourceNodes to rows from the application main table.
		Long tableId = tableDefine.getTableId();
		Set<Long> blueSrcIds = new HashSet<>(dataEntities.length);
		Set<Long> redSrcIds = new HashSet<>(dataEntities.length);
		// The key is matched against blueIds and redIds, so it is a transfer-in bill id. Only
		// im_transapply sources are collected, each application once per colour.
		for(Map.Entry<Long, BFRowLinkUpNode> longBFRowLinkUpNodeEntry : longBFRowLinkUpNodeMap.entrySet()) {
			Long billId = longBFRowLinkUpNodeEntry.getKey();
			BFRowLinkUpNode value = longBFRowLinkUpNodeEntry.getValue();
			List<BFRowLinkUpNode> sourceNodes = value.findSourceNodes(tableId);
			for(BFRowLinkUpNode sourceNode : sourceNodes) {
				BFRowId rowId = sourceNode.getRowId();
				Long srcBillId = rowId.getBillId();
				// For example, blue bill 20 and red bill 21 both sourced from application 7 put 7
				// into both sets, so both calls below act on that application.
				if(blueIds.contains(billId)) {
					blueSrcIds.add(srcBillId);
				}else if(redIds.contains(billId)) {
					redSrcIds.add(srcBillId);
				}
			}
		}
		//红字调入单来源的申请单释放预留
		redBillUnAuditUnRelease(redSrcIds);
		//进行蓝字调入单来源申请单反预留
		blueBillUnAuditRelease(blueSrcIds);
	}


	private void redBillUnAuditUnRelease(Set<Long> redSrcIds) {
		if(redSrcIds.isEmpty()) {
			return;
		}
		Set<Long> entryIds = ApplyBillCloseHelper.getTansApplyEntryIds(redSrcIds,"D");
		// Stops before opening a transaction when the helper finds no entries for filter "D".
		if(entryIds.isEmpty()) {
			return;
		}
		// The reserve update commits or fails in its own transaction, apart from any enclosing
		// one; the handle is closed when the block ends.
		try (TXHandle tx = TX.requiresNew("reserveTX")) {
			ImECServiceHelper.billRowCloseReserveRelease(entryIds,
					"im_transapply", "rowclose");
		}
		
	}

	private void blueBillUnAuditRelease(Set<Long> blueSrcIds) {
		if(blueSrcIds.isEmpty()) {
			return;
		}
		Set<Long> entryIds = ApplyBillCloseHelper.getTansApplyEntryIds(blueSrcIds,"C");
		if(entryIds.isEmpty()) {
			return;
		}
		try (TXHandle tx = TX.requiresNew("reserveTX")) {
			ImECServiceHelper.billRowUnCloseReserveRelease(entryIds,
					"im_transapply", "rowunclose");
		}
	}
}
