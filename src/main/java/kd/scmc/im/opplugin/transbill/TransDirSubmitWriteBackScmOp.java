/*
 * At the end of the submit transaction, passes every submitted direct transfer bill to the SCM
 * purchase receipt data update service through ImECServiceHelper.
 */
package kd.scmc.im.opplugin.transbill;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scmc.im.business.helper.ImECServiceHelper;

/**
 * 调拨直发单提交回写scm op plugin
 */
public class TransDirSubmitWriteBackScmOp extends AbstractOperationServicePlugIn {

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		
		//调用SCM采购收货数据更新服务
		ImECServiceHelper.callScmPurUpdReceiptDataService(e.getDataEntities());
		
	}
}
