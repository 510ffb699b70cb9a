/*
 * Rejects transfer bill rows that move stock to exactly where it already is. For each bill that
 * has entry rows and a transfer type other than "B", checkTrans compares each row's outgoing and
 * incoming warehouse, owner, inventory status, keeper type, keeper, project and WBS. It adds one
 * message per row where all seven agree. The first five must be present on both sides to count as
 * equal, while project and WBS, compared through isSameDynamicObject, also count as equal when
 * both sides are empty.
 */
package kd.scmc.im.validator.transbill;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.ErrorCode;
import kd.bos.util.StringUtils;
import kd.scmc.im.errorcode.InvBillErrorCode;

/**
 * @Description 调拨单 校验
 *              调拨
 */
public class TransDirBillSubmitValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		Set<String> fields = super.preparePropertys();
		fields.add("transtype");
		// Entry field keys carry the billentry prefix; the header field transtype is added without
		// it.
		String dt = "billentry";
		fields.add(dt + "." + "outwarehouse");
		fields.add(dt + "." + "warehouse");
		fields.add(dt + "." + "outowner");
		fields.add(dt + "." + "owner");
		fields.add(dt + "." + "outinvstatus");
		fields.add(dt + "." + "invstatus");
		fields.add(dt + "." + "outkeepertype");
		fields.add(dt + "." + "keepertype");
		fields.add(dt + "." + "outkeeper");
		fields.add(dt + "." + "keeper");
		fields.add(dt + "." + "project");
		fields.add(dt + "." + "inproject");
		fields.add(dt + "." + "wbs");
		fields.add(dt + "." + "inwbs");
		return fields;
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
	 * 
	 * @param entity
	 */
	private void checkEntry(ExtendedDataEntity entity) {
		// 判空
		DynamicObject bill = entity.getDataEntity();
		String transType = bill.getString("transtype");
		DynamicObjectCollection adjCol = bill.getDynamicObjectCollection("billentry");

		if (adjCol == null || adjCol.size() == 0) {
			return;
		}

		// Bills with transfer type "B" are skipped entirely, so none of their rows are compared.
		if ("B".equals(transType)) {
			return;
		}

		// 同仓库同货主同库存状态同保管者同项目同WBS
		checkTrans(entity, adjCol);
	}

	/**
	 * 同 仓库,货主,库存状态,保管者类型,保管者,项目,WBS
	 * 
	 * @param entity
	 * @param adjCol
	 */
	private void checkTrans(ExtendedDataEntity entity, DynamicObjectCollection adjCol) {

		for (int i = 0; i < adjCol.size(); i++) {

			DynamicObject entryRow = adjCol.get(i);

			DynamicObject outWh = entryRow.getDynamicObject("outwarehouse");
			DynamicObject inWh = entryRow.getDynamicObject("warehouse");

			DynamicObject outOwner = entryRow.getDynamicObject("outowner");
			DynamicObject inOwner = entryRow.getDynamicObject("owner");

			DynamicObject outInvStatus = entryRow.getDynamicObject("outinvstatus");
			DynamicObject invStatus = entryRow.getDynamicObject("invstatus");

			String outKeeperType = entryRow.getString("outkeepertype");
			String keeperType = entryRow.getString("keepertype");
			
			DynamicObject outKeeper = entryRow.getDynamicObject("outkeeper");
			DynamicObject keeper = entryRow.getDynamicObject("keeper");
			
			// The entry's project and wbs fields hold the outgoing side and are paired with
			// inproject and inwbs.
			DynamicObject outProject = entryRow.getDynamicObject("project");
			DynamicObject inProject = entryRow.getDynamicObject("inproject");
			
			DynamicObject outWbs = entryRow.getDynamicObject("wbs");
			DynamicObject inWbs = entryRow.getDynamicObject("inwbs");

			// 属性判空
			boolean checkResult = outWh != null && inWh != null && outWh.getPkValue().equals(inWh.getPkValue())
					&& outOwner != null && inOwner != null && outOwner.getPkValue().equals(inOwner.getPkValue())
					&& outInvStatus != null && invStatus != null
					&& outInvStatus.getPkValue().equals(invStatus.getPkValue())
					&& StringUtils.isNotEmpty(outKeeperType) && StringUtils.isNotEmpty(keeperType)
					&& outKeeperType.equals(keeperType)
					&& outKeeper != null && keeper != null && outKeeper.getPkValue().equals(keeper.getPkValue())
					&& isSameDynamicObject(outProject, inProject)
					&& isSameDynamicObject(outWbs, inWbs);

			// A row is flagged only when the whole chain holds; any missing warehouse, owner,
			// status, keeper or keeper type makes it false, so such rows pass. For example, a row
			// with the same warehouse, owner, status and keeper, and with project and WBS empty on
			// both sides, is flagged; if only the incoming project is set, it is not. Each flagged
			// row gets its own message with its 1-based number i + 1.
			if (Boolean.TRUE.equals(checkResult)) {
				// 错误信息初始化
				ErrorCode errCode = new InvBillErrorCode().getERROR_TRANSINOUT_WAREHOUSE();
				// 错误消息组装
				String msg = String.format(errCode.getMessage(), i + 1);
				// 添加错误消息
				this.addMessage(entity, msg);
			}
		}
	}
	
	
	/**
	 * 校验两个动态对象ID是否相同。同时校验动态对象是否为空。
	* @param obj1
	* @param obj2
	* @return 两者都为空或ID相同时为true
	 */
	private boolean isSameDynamicObject(DynamicObject obj1,DynamicObject obj2) {
		// Two nulls count as the same, so rows without project or WBS do not prevent a match.
		if(obj1 == null && obj2 == null) {
			return true;
		}else if(obj1 != null && obj2 != null) {
			return obj1.getPkValue().equals(obj2.getPkValue());
		}
		// When exactly one side is null, the two differ.
		return false;
	}
}
