/*
 * Flags transfer application bills whose rows move stock between the same warehouse and the same
 * owner. validate passes each bill to checkEntry, which skips bills without entry rows and sends
 * the rest to checkWarehouse. That method acts only when the bill's transfer type is "A". It
 * collects the 1-based numbers of rows whose outgoing and incoming warehouse keys match and whose
 * two owner keys also match, then adds one message per bill.
 */
package kd.scmc.im.validator.transbill;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.ErrorCode;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

/**
 * @Description 调拨申请单 校验
 *              
 */
public class TransApplyDIMValidator extends AbstractValidator {
	
	@Override
	public Set<String> preparePropertys() {
		// Starts from the parent's property set and adds the field keys that checkWarehouse reads.
		Set<String> set = super.preparePropertys();
		set.add("warehouse");
		set.add("inwarehouse");
		set.add("inowner");
		set.add("owner");
		set.add("transtype");
		return set;
	}
	
	@Override
	public void validate() {
		for (ExtendedDataEntity entity : dataEntities) {
			// 校验单据体是否存在
			checkEntry(entity);
		}
	}
	
	/**
	 * 单据体是否存在
	 * @param entity
	 */
	private void checkEntry(ExtendedDataEntity entity) {
		// 判空
		DynamicObject bill = entity.getDataEntity();
		DynamicObjectCollection adjCol = bill.getDynamicObjectCollection("billentry");
		
		// An absent or empty entry collection leaves nothing to compare, so the bill gets no
		// message here.
		if(CommonUtils.isNull(adjCol) || adjCol.size() == 0) {
			return ;
		}
		
		// 同仓库同货主
		checkWarehouse(entity);
	}
	
	/**
	 * 同仓库同货主
	 * @param entity
	 */
	private void checkWarehouse(ExtendedDataEntity entity) {
		DynamicObject bill = entity.getDataEntity();
		DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");
		
		String transType = bill.getString("transtype");
		// 行号集
		Set<Integer> errIndex = new HashSet<Integer>();
		
		for(int i = 0; i < entry.size(); i++) {
			DynamicObject entryRow = entry.get(i);
			if("A".equals(transType)) {
				DynamicObject outWh = entryRow.getDynamicObject("warehouse");
				DynamicObject inWh = entryRow.getDynamicObject("inwarehouse");
				DynamicObject inOwner = entryRow.getDynamicObject("inowner");
				DynamicObject outOwner= entryRow.getDynamicObject("owner");
				
				//判空
				if(CommonUtils.isNull(outWh) || CommonUtils.isNull(inWh)) {
					// A row missing either warehouse cannot be compared and is passed over, as is
					// a row missing either owner below.
					continue;
				}
				//同仓库
				if(outWh.getPkValue().equals(inWh.getPkValue())) {
					if(CommonUtils.isNull(inOwner) || CommonUtils.isNull(outOwner)) {
						continue;
					}
					//同仓库 同货主
					if(inOwner.getPkValue().equals(outOwner.getPkValue())) {
						// Stored as i + 1 so the message shows 1-based row numbers; the set keeps
						// each row once.
						errIndex.add(i + 1);
					}
				}
			}
		}
		
		// All matching rows go into one message. For example, if rows 1 and 3 match, the error
		// code's format text receives the set, whose text form is [1, 3].
		if(errIndex.size() > 0) {
			// 错误信息初始化
			ErrorCode errCode = new InvBillErrorCode().getERROR_TRANSAPPLY_WAREHOUSE();
			// 错误消息组装
			String msg = String.format(errCode.getMessage(), errIndex);
			// 添加错误消息
			this.addMessage(entity, msg);
		} 
	}
}
