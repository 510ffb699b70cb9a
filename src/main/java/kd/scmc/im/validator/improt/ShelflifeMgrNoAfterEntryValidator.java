/*
 * Fills in missing production or expiry dates on the lines of imported bills (billcretype "1")
 * from each line material's shelf-life settings, and flags bills where a line's production date
 * falls after its expiry date. validate walks every bill and its billentry rows. Each row that has
 * a material is either handed to calShelflife or has both date fields blanked when shelf-life
 * management is off. calShelflife reads the material's unit, length, calculation direction and
 * end-date settings and writes computed dates back into the same row, so later steps see the
 * completed values.
 */
package kd.scmc.im.validator.improt;

import java.util.Date;

import kd.bd.sbd.enums.CalDirectionEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.helper.impt.ImptValidateHelper;
import kd.scmc.im.helper.ShelfLifeDateUtil;

/**
 * 保质期管理校验
 *
 **/
public class ShelflifeMgrNoAfterEntryValidator extends AbstractValidator {

	/** 
	 * 单据来源
	 */
	private static final String BILLCRETYPE_IMPORT = "1";

	@Override
	public void validate() {

		// The trace span is closed by try-with-resources even if processing a row throws.
		try (TraceSpan span = Tracer.create("ShelfLifeDateValidator", "validate")) {
			for (ExtendedDataEntity dataEntity : this.dataEntities) {
				DynamicObject billObj = dataEntity.getDataEntity();
				String billCreType = billObj.getString("billcretype");
				
				// Passed unchanged to calShelflife for every row; while it is true, the
				// missing-date messages there are not added, and those cases just return.
				boolean isIngore = true;
				// Only imported bills are processed. Bills from any other source, including a null
				// source (equals is called on the constant), are left untouched.
				if (BILLCRETYPE_IMPORT.equals(billCreType)) {
					DynamicObjectCollection billEntrys = billObj.getDynamicObjectCollection("billentry");

					for (DynamicObject entryObj : billEntrys) {
						DynamicObject materialStategy = entryObj.getDynamicObject("material");
						// Rows without a material are skipped with no change to their dates.
						if (materialStategy != null) {
							if (ImptValidateHelper.isEnableShelflifeMgr(materialStategy)) {
								calShelflife(dataEntity, entryObj, materialStategy, isIngore);
							} else {
								entryObj.set("producedate", "");
								entryObj.set("expirydate", "");
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 计算生产日期/到期日期，保质期管理校验
	 * 
	 * @param dataEntity
	 * @param entryObj
	 * @param materialStategy
	 */
	private void calShelflife(ExtendedDataEntity dataEntity, DynamicObject entryObj,
			DynamicObject materialStategy,boolean isIngore) {
		// The master record's number is used only in messages; masterid must be set, since
		// getString is called on it directly.
		DynamicObject materialObj = materialStategy.getDynamicObject("masterid");
		String  materialNum = materialObj.getString("number");
		Date producedate = (Date) entryObj.get("producedate");
		Date expirydate = (Date) entryObj.get("expirydate");

		String shelflifeUnit = materialStategy.getString("shelflifeunit");
		String caldirec = materialStategy.getString("caldirection");
		// A blank direction is treated as computing both ways.
		caldirec = StringUtils.isBlank(caldirec) ? CalDirectionEnum.CALBOTH.getValue() : caldirec;
		int shelflife = materialStategy.getInt("shelflife");
		String calculationForEndDate = materialStategy.getString("calculationforenddate");
		int calculationForEnddateNum = ShelfLifeDateUtil.getCalculationForEnddateNum(materialStategy);
		// Nothing is computed in this direction: both dates must already be present, and only the
		// order check at the end applies.
		if (caldirec.equals(CalDirectionEnum.CALNONE.getValue())) {
			if (producedate == null || expirydate == null) {
				if(!isIngore) {
					this.addErrorMessage(dataEntity,
							String.format(
									ResManager.loadKDString("物料“%s”已开启保质期管理，计算方向为互不计算，生产日期和到期日期不允许为空。", "ShelflifeMgrNoAfterEntryValidator_0",
											"scmc-im-opplugin",new Object[0]),
									materialNum));
				}
				return;
			}
		} else if (caldirec.equals(CalDirectionEnum.CALBOTH.getValue())) {
			// With both dates missing there is nothing to compute from, so the row is left as
			// imported.
			if (producedate == null && expirydate == null) {
				if(!isIngore) {
					this.addErrorMessage(dataEntity, String.format(
							ResManager.loadKDString("物料“%s”已开启保质期管理，计算方向为相互计算，生产日期或到期日期不允许为空。", "ShelflifeMgrNoAfterEntryValidator_1",
									"scmc-im-opplugin",new Object[0]),
							materialNum));
				}
				return;
			}
			// 根据计算方向计算生产日期/到期日期
			if (producedate != null) {
				expirydate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, shelflife, producedate,
						calculationForEndDate, calculationForEnddateNum);
				entryObj.set("expirydate", expirydate);
			} else if (expirydate != null) {
				// Going backwards applies the negated length; for example, a shelf life of 12 is
				// applied as -12 to the expiry date.
				producedate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, -shelflife, expirydate,
						calculationForEndDate, calculationForEnddateNum);
				entryObj.set("producedate", producedate);
			}
		} else if (caldirec.equals(CalDirectionEnum.CALENDDATE.getValue())) {
			if (producedate == null) {
				if(!isIngore) {
					this.addErrorMessage(dataEntity, String.format(
							ResManager.loadKDString("物料“%s”已开启保质期管理，计算方向为按生产日计算到期日，生产日期不允许为空。", "ShelflifeMgrNoAfterEntryValidator_2",
									"scmc-im-opplugin",new Object[0]),
							materialNum));
				}
				return;
			}
			// An expiry date already present is kept even if it disagrees with the production
			// date; the order check still catches a reversed pair.
			if (expirydate == null) {
				expirydate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, shelflife, producedate,
						calculationForEndDate, calculationForEnddateNum);
				entryObj.set("expirydate", expirydate);
			}
		} else if (caldirec.equals(CalDirectionEnum.CALSTARTDATE.getValue())) {
			if (expirydate == null) {
				if(!isIngore) {
					this.addErrorMessage(dataEntity,
							String.format(
									ResManager.loadKDString("物料“%s”已开启保质期管理，计算方向为按到期日计算生产日，到期日期不允许为空。", "ShelflifeMgrNoAfterEntryValidator_3",
											"scmc-im-opplugin",new Object[0]),
									materialNum));
				}
				return;
			}
			// An existing production date is kept as imported; only a missing one is derived from
			// the expiry date with the negated shelf life.
			if (producedate == null) {
				producedate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, -shelflife, expirydate,
						calculationForEndDate, calculationForEnddateNum);
				entryObj.set("producedate", producedate);
			}
		}
		// Runs for every direction that did not return early and uses the computed dates. The
		// error is added to the bill, but the computed dates stay written in the row.
		if (producedate != null && expirydate != null && producedate.after(expirydate)) {
			this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("生产日期不能大于到期日期。", "ShelflifeMgrNoAfterEntryValidator_4", "scmc-im-opplugin",new Object[0])));
		}
	}


}
