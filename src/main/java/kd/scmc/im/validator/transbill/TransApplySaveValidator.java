/*
 * Runs four save-time checks over the billentry rows of each transfer application bill. First,
 * when the transfer type is "B", a row's incoming and outgoing inventory organizations must
 * differ. Second, lot numbers are trimmed or rejected depending on the material's lot setting.
 * Third, production and expiry dates are rejected for materials without shelf-life management.
 * Fourth, a business type whose domain is "6" requires owner types from supplier to organization
 * and an inventory type numbered "113". Each check adds its own messages, so one bill can collect
 * several errors, and only lotNumValidator writes back to the bill.
 */
package kd.scmc.im.validator.transbill;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

public class TransApplySaveValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		// Adds the header and entry field keys read by the four checks to the parent's property
		// set.
		Set<String> set = super.preparePropertys();
		set.add("lotnumber");
		set.add("producedate");
		set.add("expirydate");
		set.add("ownertype");
		set.add("inownertype");
		set.add("invtype");
		set.add("warehouse");
		set.add("inwarehouse");
		set.add("inowner");
		set.add("owner");
		set.add("transtype");
		set.add("outorg");
		set.add("inorg");
		set.add("material");
		return set;
	}

	@Override
	public void validate() {
		for (ExtendedDataEntity entity : dataEntities) {
			// 校验单据体是否存在
			this.checkEntry(entity);
			// 批号校验
			this.lotNumValidator(entity);
			// 保质期校验
			this.shelfLifeDateValidator(entity);
			// 供应商寄售业务
			this.checkSupplierOwnerType(entity);
		}
	}
	
	/**
	 *供应商寄售业务
	 */
	private void checkSupplierOwnerType(ExtendedDataEntity dataEntity) {

		DynamicObject billEntity = dataEntity.getDataEntity();
		DynamicObject bizType = billEntity.getDynamicObject("biztype");

		DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
		for (DynamicObject row : col) {

			// The business type is read once per bill but tested for each row, so a domain "6"
			// bill has both checks below applied to every row.
			if (bizType != null && "6".equals(bizType.get("domain"))) {

				String ownerType = row.getString("ownertype");
				String inOwnerType = row.getString("inownertype");
				DynamicObject invType = row.getDynamicObject("invtype");

				// Either wrong owner type raises the error, and the message is added once per
				// offending row, so three bad rows give three identical messages.
				if (!"bd_supplier".equals(ownerType) || !"bos_org".equals(inOwnerType)) {
					String msg = ResManager.loadKDString("VMI业务类型仅能调出货主为供应商及调入货主为核算组织的库存，请修改业务类型或货主类型。",
							"TransApplySaveValidator_2", "scmc-im-opplugin", new Object[0]);
					this.addMessage(dataEntity, msg, ErrorLevel.Error);
				}
				
				// A missing inventory type counts as a mismatch, the same as a different number.
				if (invType == null || !"113".equals(invType.getString("number"))) {
					String msg = ResManager.loadKDString("VMI业务类型仅能调出库存类型为VMI的库存，请修改业务类型或出库库存类型。",
							"TransApplySaveValidator_3", "scmc-im-opplugin", new Object[0]);
					this.addMessage(dataEntity, msg, ErrorLevel.Error);
					 
				}
			}
		}
	}

	/**
	 * 批号校验
	 * 
	 * @param dataEntity
	 */
	private void lotNumValidator(ExtendedDataEntity dataEntity) {

		DynamicObject billEntity = dataEntity.getDataEntity();

		DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
		for (DynamicObject row : col) {

			String lotNum = row.getString("lotnumber");
			// For lot-managed materials, ideographic spaces become ordinary spaces and the value
			// is trimmed, then written back. For example, " L001 " is stored as "L001". A value
			// that trims to empty is not written back and keeps its original content.
			if (row.getBoolean("material.enablelot")) {
				lotNum = lotNum.replaceAll("　", " ").trim();
				if (!StringUtils.isEmpty(lotNum)) {
					row.set("lotnumber", lotNum);
				}
			} else {
				// For materials without lot management, the same trimming only decides whether a
				// real value is present: blanks alone pass, and nothing is written back.
				lotNum = lotNum.replaceAll("　", " ").trim();
				if (!StringUtils.isEmpty(lotNum)) {
					String msg = ResManager.loadKDString("第%s行物料未开启批号管理，批号不允许有值。",
							"TransApplySaveValidator_0", "scmc-im-opplugin", new Object[0]);
					// The message is formatted with the row's seq field rather than its position
					// in the loop.
					this.addMessage(dataEntity, String.format(msg, row.getInt("seq")), ErrorLevel.Error);
				}
			}
		}
	}

	/**
	 * 保质期校验
	 * 
	 * @param dataEntity
	 */
	private void shelfLifeDateValidator(ExtendedDataEntity dataEntity) {

		DynamicObject billEntity = dataEntity.getDataEntity();

		DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
		int count = 0;
		for (DynamicObject row : col) {

			Date produceDate = row.getDate("producedate");
			Date expiryDate = row.getDate("expirydate");

			DynamicObject materialInvInfo = row.getDynamicObject("material"); // 基础物料
			// Rows with no material, or whose material has shelf-life management on, are skipped;
			// only materials with the flag off have their dates checked.
			if (materialInvInfo == null || materialInvInfo.getBoolean("enableshelflifemgr")) {
				continue;
			}
			if (produceDate != null || expiryDate != null) {
				String msg = ResManager.loadKDString("第%s行物料未开启保质期管理，“生产日期”和“到期日期”不允许有值。",
						"TransApplySaveValidator_1", "scmc-im-opplugin", new Object[0]);
				this.addMessage(dataEntity, String.format(msg, row.getInt("seq")), ErrorLevel.Error);
				// count is kept per bill. After the 1000th date error, one extra notice is added
				// and the loop stops, so later rows of that bill go unchecked.
				count++;
				if (count >= 1000) {
					this.addMessage(dataEntity,
							ResManager.loadKDString("失败信息过多，无法展示，建议先处理现在的失败原因。",
									"TransApplySaveValidator_4", "scmc-im-opplugin", new Object[0]));
					break;
				}
			}
		}

	}

	/**
	 * 单据体是否存在
	 * 
	 * @param entity
	 */
	private void checkEntry(ExtendedDataEntity entity) {
		// 判空
		DynamicObject bill = entity.getDataEntity();
		DynamicObjectCollection adjCol = bill.getDynamicObjectCollection("billentry");

		// A bill without entry rows skips the organization check.
		if (CommonUtils.isNull(adjCol) || adjCol.size() == 0) {
			return;
		}

		// 组织校验
		checkOrg(entity);
	}

	/**
	 * 组织校验
	 * 
	 * @param entity
	 */
	private void checkOrg(ExtendedDataEntity entity) {
		DynamicObject bill = entity.getDataEntity();
		DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");

		String transType = bill.getString("transtype");
		// 行号集
		Set<Integer> errIndex = new HashSet<Integer>();

		for (int i = 0; i < entry.size(); i++) {
			// transType is read once per bill, so for any type other than "B" the loop visits the
			// rows without effect.
			if ("B".equals(transType)) {
				DynamicObject outOrg = entry.get(i).getDynamicObject("outorg");
				DynamicObject inOrg = entry.get(i).getDynamicObject("inorg");

				// 同库存组织
				if (inOrg != null && outOrg != null && inOrg.getPkValue().equals(outOrg.getPkValue())) {
					// Rows with either organization missing are passed over. Rows whose
					// organization primary keys match are recorded by their 1-based number.
					errIndex.add(i + 1);
				}
			}
		}

		// All flagged rows go into one message; for example, rows 2 and 5 appear as [2, 5] in the
		// text.
		if (errIndex.size() > 0) {
			// 错误信息初始化
			ErrorCode err = new InvBillErrorCode().getERROR_TRANSINOUT_ORG();
			// 错误消息组装
			String msg = String.format(err.getMessage(), errIndex);
			// 添加错误消息
			this.addMessage(entity, msg);
		}
	}
}
