/*
 * Before a transfer-out bill is saved, it hands the operation arguments to
 * OwnerHelper.handleTransOut4InOwner. onPreparePropertys first loads the header transfer fields
 * and each entry's in and out owner fields, so the helper has them to read.
 */
package kd.scmc.im.opplugin.transbill;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scmc.im.business.helper.OwnerHelper;

public class TransOutBillSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("transtype");
		e.getFieldKeys().add("invscheme");
		e.getFieldKeys().add("inorg");
		//行
		e.getFieldKeys().add("billentry.seq");
		// Both the in-side owner fields and the out-side owner fields of each row are loaded, so
		// values can be carried from one to the other.
		e.getFieldKeys().add("billentry.owner");
		e.getFieldKeys().add("billentry.ownertype");
		e.getFieldKeys().add("billentry.outowner");
		e.getFieldKeys().add("billentry.outownertype");
	}

	/**
	 * 代管间调拨，调出单保存的时候，我们将调入货主和调入货权类型参考调出，自动带出
	 */
	@Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		//代管间调拨，调出家调出单保存的时候，我们将调入货主和调入货权类型参考调出，自动带出
		OwnerHelper.handleTransOut4InOwner(e);
	}
	
}
