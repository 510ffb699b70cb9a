/*
 * Handles submit for disassembly bills. It registers validators for location, cost sharing ratio
 * and the bill template. Before the transaction it matches lot ids when the lot master file is in
 * use. Inside the transaction it stamps the last update user and time, and at transaction end it
 * fires events using the inherited billEntityType and operateMeta.
 */
package kd.scmc.im.opplugin.disassemblebill;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.helper.TriggerEventHelper;
import kd.scmc.im.validator.adjustbill.AdjustLocationMustInputValidator;
import kd.scmc.im.validator.disassemblebill.DisassembleCostSharingRatioValidator;
import kd.scmc.im.validator.general.LocationMustInputValidator;
import kd.scmc.im.validator.plugin.BillTplBaseValidatorPlugin;
import kd.scmc.im.validator.plugin.TransFormBillValidatorPlugin;

/**
 * @Description 拆卸单提交操作插件
 */
public class DisassembleBillSubmitOp extends AbstractDisassembleBillOp {


	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// 仓库启用库位管理，则库位必填
		e.getValidators().add(new LocationMustInputValidator("warehouse", "location"));
		// The same must-input rule is applied to the second warehouse and location pair, using the
		// adjust-bill form of the validator.
		e.getValidators().add(new AdjustLocationMustInputValidator("warehouse1", "location1"));

		// 成本分摊比例校验
		e.getValidators().add(new DisassembleCostSharingRatioValidator());

		// 提交时校验
		BillTplBaseValidatorPlugin tplValidator
				= new TransFormBillValidatorPlugin(e, "submit", billEntityType.getName());
		// The template validator gets the event, the submit operation key and the current form id,
		// and is run right here while validators are being registered.
		tplValidator.validate();
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		// 启用批号主档时匹配单据批号
		if(LotMainFileHelper.isUseLotMainFile()){
			DynamicObject[] billEntities =  e.getDataEntities();
			// When the lot master file is off, the bills are left unchanged.
			LotMainFileHelper.matchBillLotId(billEntities,"submit");
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] invBills = e.getDataEntities();
		for(DynamicObject invBill:invBills){
			// Every bill in the batch gets the same current user id, but each gets its own new
			// Date, so the stamps can differ by milliseconds.
			invBill.set("lastupdateuser", UserServiceHelper.getCurrentUser("id"));
			invBill.set("lastupdatetime", new Date());
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);

		// 触发事件
		String operate = (String) operateMeta.get("type");
		String formId = billEntityType.getName();
		TriggerEventHelper triggerEventHelper = new TriggerEventHelper();
		triggerEventHelper.triggerEventByOp(e.getDataEntities(), operate, formId, getOption());

	}
}
