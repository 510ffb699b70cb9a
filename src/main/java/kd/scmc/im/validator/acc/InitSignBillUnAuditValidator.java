/*
 * Maps each qualifying bill's id to its position, so the closed-period answers from one batched
 * cost-accounting call can be attached back to the right bill. preparePropertys preloads the two
 * fields that validate reads. validate filters the bills, calls CalCloseService.queryBillPeriod
 * once with the entity key and the id set, and adds one error per closed period reported for a
 * bill. A failure anywhere in the call or in handling its result is logged and rethrown as a
 * generic KDBizException, so the operation stops instead of passing.
 */
package kd.scmc.im.validator.acc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.SystemCallParamHelper;

/**
 * 初始化单据反审核校验:
 *  <li> 1：供应链联用参数（KC0001）未启用时不校验
 *  <li> 2：筛选初始化单据且库存方案勾选了isforwardamount的单据
 *  <li> 3：调用核算服务判断单据所在核算期间是否已结账，已结账则不允许反审核
 */
public class InitSignBillUnAuditValidator extends AbstractValidator {

	/**日志处理*/
	private static final Log logger = LogFactory.getLog(InitSignBillUnAuditValidator.class);

	@Override
	public Set<String> preparePropertys() {
		// 预加载字段属性
		Set<String> fields = super.preparePropertys();
		fields.add("invscheme");
		fields.add("isinitbill");
		return fields;
	}

	@Override
	public void validate() {
		try (TraceSpan span = Tracer.create("InitSignBillUnAuditValidator", "validate")) {
			// 联用参数未启用,直接返回
			if (!SystemCallParamHelper.isEnable("sbs_intersystemcallconf", "KC0001")) {
				logger.info("【供应链联用参数】未启用，不调用核算服务。");
				return;
			}

			Set<Long> billIds = new HashSet<>(dataEntities.length);
			// 记录billIds对应的索引
			Map<Long, Integer> entityMap = new HashMap<>(dataEntities.length);
			for (ExtendedDataEntity entity : dataEntities) {
				DynamicObject invBill =  entity.getDataEntity();
				DynamicObject invScheme = invBill.getDynamicObject("invscheme");

				// 初始化单据且库存方案勾选了isforwardamount
				if(invBill.getBoolean("isinitbill") && invScheme.getBoolean("isforwardamount")) {
					Long billId = invBill.getLong("id");
					billIds.add(billId);
					// The data-entity index is later used directly as a position in dataEntities;
					// a bill id seen twice keeps its last index.
					entityMap.put(billId, entity.getDataEntityIndex());
				}
			}

			if (!billIds.isEmpty()) {
				try {
					logger.info("查询初始化单据的期间是否已关账单据id：" + billIds);
					// 入参 (entityKey, 当前billIds)
					// 出参 ( id:是否已结关账状态)
					Map<Long, Map<Boolean, String>> result = (Map<Long, Map<Boolean, String>>)DispatchServiceHelper.invokeBizService("fi", "cal",
							"CalCloseService", "queryBillPeriod", new Object[]{this.getEntityKey(), billIds});

					logger.info("查询初始化单据的期间是否已关账结果：" + result);
					if (null != result && !result.isEmpty()) {
						// 处理结果
						for (Map.Entry<Long, Integer> entry : entityMap.entrySet()) {
							Map<Boolean, String > isClosedMap = result.get(entry.getKey());
							if(isClosedMap != null) {
								// Only TRUE keys raise an error, with the map value shown as the
								// period; a FALSE entry, or an id missing from the result, leaves
								// the bill valid.
								for(Map.Entry<Boolean, String > closedEntry:  isClosedMap.entrySet()) {
									// 已结关账
									if (Boolean.TRUE.equals(closedEntry.getKey())) {
										// 初始化单据的核算结账期间“%s”已结账，不允许反审核。
										String msg = String.format(ResManager.loadKDString("初始化单据的核算结账期间“%s”已结账，不允许反审核。",
												"IM-E-241765", "scmc-im-opplugin", new Object[0]), closedEntry.getValue());
										addErrorMessage(dataEntities[entry.getValue()], msg);
									}
								}
							}
						}
					}
				} catch (Exception ex) {
					logger.error(ex);
					// The original exception is only logged; the user sees this fixed message.
					throw new KDBizException(ResManager.loadKDString("调用核算接口失败。", "BillTplCalSyncValidator_0", "scmc-im-opplugin", new Object[0]));
				}
			}
		}
	}
}
