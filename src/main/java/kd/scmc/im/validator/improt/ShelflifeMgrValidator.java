/*
 * Completes and checks shelf-life dates on imported bills whose source code is "1" or "3". For
 * each billentry row, validate first walks the row's afterentity child rows, then handles the
 * row's own material. Both pass through calShelflife with the pair of field keys to read and
 * write: producedate1/expirydate1 for child rows, producedate/expirydate for the row. calShelflife
 * derives the missing date from the material's shelf-life unit, length and calculation direction
 * and writes it back under the given key. It adds a bill error only when production falls after
 * expiry; a missing required date raises no error.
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
public class ShelflifeMgrValidator extends AbstractValidator {

	/** 
	 * 单据来源
	 */
	private static final String BILLCRETYPE_IMPORT = "1";

	@Override
	public void validate() {

		try (TraceSpan span = Tracer.create("ShelfLifeDateValidator", "validate")) {
			for (ExtendedDataEntity dataEntity : this.dataEntities) {
				DynamicObject billObj = dataEntity.getDataEntity();
				String billCreType = billObj.getString("billcretype");
				if (BILLCRETYPE_IMPORT.equals(billCreType) || "3".equals(billCreType)) {
					DynamicObjectCollection billEntrys = billObj.getDynamicObjectCollection("billentry");

					for (DynamicObject entryObj : billEntrys) {
						DynamicObjectCollection afterEntrys = entryObj.getDynamicObjectCollection("afterentity");

						// A row without child rows still has its own dates handled below.
						if (afterEntrys != null) {
							for (DynamicObject afterEntry : afterEntrys) {
								DynamicObject materialStategy = null;
								DynamicObject billMat = afterEntry.getDynamicObject("material1");
								// Child rows with no material are skipped and keep their dates.
								if (billMat == null) {
									continue;
								}
								// material1 may reference a bd_material record, whose material
								// field holds the shelf-life settings, or may be the settings
								// object itself.
								if ("bd_material".equals(billMat.getDataEntityType().getName())) {
									materialStategy = billMat.getDynamicObject("material");
								} else {
									materialStategy = billMat;
								}

								if (materialStategy != null) {
									if (ImptValidateHelper.isEnableShelflifeMgr(materialStategy)) {
										calShelflife(dataEntity, afterEntry, materialStategy, "producedate1",
												"expirydate1");
									} else {
										// Shelf-life management is off for this material, so both
										// child dates are blanked.
										afterEntry.set("producedate1", "");
										afterEntry.set("expirydate1", "");
									}
								}
							}
						}

						// The row's own material is processed after its child rows and
						// independently of them.
						DynamicObject materialStategy = entryObj.getDynamicObject("material");
						if (materialStategy != null) {
							if (ImptValidateHelper.isEnableShelflifeMgr(materialStategy)) {
								calShelflife(dataEntity, entryObj, materialStategy, "producedate", "expirydate");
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
	 * @param dataEntity      导单单据对象
	 * @param entryObj        条目对象
	 * @param materialStategy 物料
	 * @param produceKey      生产日期ID
	 * @param expiryKey       到期日期ID
	 */
	private void calShelflife(ExtendedDataEntity dataEntity, DynamicObject entryObj,
			DynamicObject materialStategy, String produceKey,
			String expiryKey) {
		Date producedate = (Date) entryObj.get(produceKey);
		Date expirydate = (Date) entryObj.get(expiryKey);

		String shelflifeUnit = materialStategy.getString("shelflifeunit");
		String caldirec = materialStategy.getString("caldirection");
		// A blank direction defaults to computing both ways.
		caldirec = StringUtils.isBlank(caldirec) ? CalDirectionEnum.CALBOTH.getValue() : caldirec;
		int shelflife = materialStategy.getInt("shelflife");
		String calculationForEndDate = materialStategy.getString("calculationforenddate");
		int calculationForEnddateNum = ShelfLifeDateUtil.getCalculationForEnddateNum(materialStategy);
		// With the no-computation direction, the dates are kept as imported and only the order
		// check runs; missing dates raise no error.
		if (!caldirec.equals(CalDirectionEnum.CALNONE.getValue())) {
			// 根据计算方向计算生产日期/到期日期
			if (caldirec.equals(CalDirectionEnum.CALBOTH.getValue())) {
				// The production date takes precedence when both are present, so an imported
				// expiry date is replaced by the computed one.
				if (producedate != null) {
					expirydate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, shelflife, producedate,
							calculationForEndDate, calculationForEnddateNum);
					entryObj.set(expiryKey, expirydate);
				} else if (expirydate != null) {
					// Backward computation negates the length; a shelf life of 12 is applied as
					// -12 to the expiry date.
					producedate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, -shelflife, expirydate,
							calculationForEndDate, calculationForEnddateNum);
					entryObj.set(produceKey, producedate);
				}
			} else if (caldirec.equals(CalDirectionEnum.CALENDDATE.getValue())) {
				// Only fills a missing expiry date; an existing one is kept even if it disagrees
				// with the production date.
				if (producedate != null && expirydate == null) {
					expirydate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, shelflife, producedate,
							calculationForEndDate, calculationForEnddateNum);
					entryObj.set(expiryKey, expirydate);
				}
			} else if (caldirec.equals(CalDirectionEnum.CALSTARTDATE.getValue())) {
				// Only fills a missing production date from the expiry date; one already present
				// is left unchanged.
				if (expirydate != null && producedate == null) {
					producedate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, -shelflife, expirydate,
							calculationForEndDate, calculationForEnddateNum);
					entryObj.set(produceKey, producedate);
				}
			}
		}
		// The locals hold the computed date, so it is included in this check.
		if (producedate != null && expirydate != null && producedate.after(expirydate)) {
			this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("生产日期不能大于到期日期。", "ShelflifeMgrValidator_0", "scmc-im-opplugin",new Object[0])));
		}
	}

}
