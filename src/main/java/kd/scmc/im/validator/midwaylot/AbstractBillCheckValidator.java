/*
 * Base for validators that have a subclass fill a list of MidwayOpenLotBillCheckModel in
 * billCheck, then return that list as JSON in the operation feedback data under the checkType key.
 */
package kd.scmc.im.validator.midwaylot;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.im.entity.MidwayOpenLotBillCheckModel;

public abstract class AbstractBillCheckValidator extends AbstractValidator {
	public AbstractBillCheckValidator(String checkType) {
		this.checkType = checkType;
	}

	protected String checkType;

	protected abstract void billCheck(List<MidwayOpenLotBillCheckModel> checkModels);

	protected List<MidwayOpenLotBillCheckModel> newCheckModelList(int size) {
		return new ArrayList<>(Math.max(size, 8));
	}

	@Override
	public void validate() {
		List<MidwayOpenLotBillCheckModel> checkModels = newCheckModelList(16);
		billCheck(checkModels);
		// The result is marked unsuccessful on every call, even when billCheck adds no models, and
		// the list is then sent as a JSON string.
		this.getValidateResult().setSuccess(false);
		this.getValidateResult().getFeedbackCusOpData().put(this.checkType, JSONObject.toJSONString(checkModels));
	}
}
