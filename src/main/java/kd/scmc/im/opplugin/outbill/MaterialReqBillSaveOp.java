/*
 * Save operation for material requisitions and similar bills. Inside the transaction each bill is
 * first stamped with the current user and time as last updater. Bills with billcretype 1 or 3 are
 * collected as imports. Bills whose first entry has source system EAS are collected as integration
 * data; they get a default line type from their business type, and material requisitions also get
 * the organization's base currency as settlement currency. The import bills then go through the
 * template import handler, and any error it reports aborts the save with a KDBizException.
 */
package kd.scmc.im.opplugin.outbill;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.LineTypeHelper;
import kd.scmc.im.validator.improt.BillTplImportHandle;
import kd.scmc.im.validator.improt.ImportHandleUnit;
import kd.scmc.im.validator.plugin.ApplyBillValidatorPlugin;
import kd.scmc.im.validator.plugin.BillTplBaseValidatorPlugin;

/**
 * @desc 物料需求单-保存
 */

public class MaterialReqBillSaveOp extends AbstractOperationServicePlugIn 
{

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) 
	{

		super.onPreparePropertys(e);
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("bizorg");
		e.getFieldKeys().add("billcretype");
		e.getFieldKeys().add("billentry");
		e.getFieldKeys().add("materialmasterid");
		e.getFieldKeys().add("biztype");
		e.getFieldKeys().add("billentry.srcsystem");	//来源系统
		e.getFieldKeys().add("sntext");
		e.getFieldKeys().add("sntext_tag");
	}
	
	
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		List<DynamicObject> importData = new ArrayList<>();
		List<DynamicObject> integrationData = new ArrayList<>();
		for (DynamicObject dataEntity : dataEntities) {
			DynamicObjectCollection billEntry = dataEntity.getDynamicObjectCollection("billentry");


			// 赋值修改人、修改时间
			dataEntity.set("lastupdateuser", UserServiceHelper.getCurrentUser("id"));
			dataEntity.set("lastupdatetime", new Date());

			String billCreType = dataEntity.getString("billcretype");
			if("1".equals(billCreType) || "3".equals(billCreType)) {
				importData.add(dataEntity);
			}
			// A bill with no entries still gets the update stamp and can still count as an import;
			// only the source-system check is skipped.
			if(billEntry == null || billEntry.size() == 0) {
				continue;
			}
			// The first entry's srcsystem alone decides whether the whole bill is treated as
			// integration data.
			String srcsystem = billEntry.get(0).getString("srcsystem");
			if("EAS".equals(srcsystem)) {
				integrationData.add(dataEntity);
			}
		}
		// When no bill in the batch is an import, this returns before the integration step, so EAS
		// bills saved with another billcretype get no line type or settlement currency here.
		if(importData.isEmpty()) {
			return;
		}

		if(!integrationData.isEmpty()) {
			for (DynamicObject item : integrationData) {
				String formId = item.getDataEntityType().getName();
				// The two form checks are separate: a material requisition gets both currency and
				// line type, a transfer application gets only the line type, and any other form
				// gets neither.
				if("im_materialreqbill".equals(formId)) {
					settleCurrencyHandle(item);
					setLineType(item);
				}
				if("im_transapply".equals(formId)) {
					setLineType(item);
				}
			}
		}
		BillTplImportHandle improtHandle = ImportHandleUnit.getImportHandle(importData);
		List<String> errorMsg = improtHandle.getErrorMsg();
		// All messages are joined with CRLF into one exception, so a single import error fails the
		// save for the whole batch.
		if(!errorMsg.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (String err : errorMsg) {
				sb.append(err).append("\r\n");
			}
			throw new KDBizException(sb.toString());
		}
	}

	/**
	 * 结算币处理
	 */
	private void settleCurrencyHandle(DynamicObject data) {
		DynamicObject org = data.getDynamicObject("org");
		if(org != null) {
			// The cast requires the organization's primary key to be a Long.
			Long orgId = (Long) org.getPkValue();
			Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(orgId);
			// A null or empty currency table leaves settlecurrency_id as it was.
			if(map == null || map.size() == 0) {
				return;
			}
			// Only the baseCurrencyID entry of the map is used; if that key is absent, the field
			// is set to null.
			data.set("settlecurrency_id", map.get("baseCurrencyID"));
		}
	}

	/**
	 * 根据业务类型，默认一个行类型
	 */
	private void setLineType(DynamicObject data) {
		/// 业务类型
		DynamicObject bizType = data.getDynamicObject("biztype");
		if(bizType != null) {
			Long bizTypeId = (Long) bizType.getPkValue();
			// One default line type is looked up per business type and written to every entry,
			// replacing whatever line type an entry already had.
			Long lineTypeId = LineTypeHelper.getDefaultLineType(bizTypeId);
			/// 获取分录
			DynamicObjectCollection billentry = data.getDynamicObjectCollection("billentry");
			for (DynamicObject dynamicObject : billentry) {
				dynamicObject.set("linetype", lineTypeId);
			}
		}
	}

	@Override
	public void onAddValidators(final AddValidatorsEventArgs e){
		super.onAddValidators(e);
		// 单据模板校验
		BillTplBaseValidatorPlugin tplValidator = new ApplyBillValidatorPlugin(e,"save",this.billEntityType.getName());
		tplValidator.validate();
	}

}
