/*
 * Validates each assembly BOM whose "entry" collection is not empty, in three independent steps.
 * First, no component row may use the header "material". Second, the date ranges of the component
 * rows, grouped by identical start and end, must not overlap one another. Third, the summed
 * "costshareratio" of each date group must be exactly 0 or 100. The date step builds "start-end"
 * string keys from epoch milliseconds, and both the overlap sweep and the ratio check read from
 * that one map.
 */
package kd.scmc.im.validator.basedata.bom;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bd.sbd.utils.DateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.im.consts.BigDecimalConstants;

/**
 * Description 组装BOM校验
 */
public class AssembBOMValidator extends AbstractValidator {

	/**
	 * This is the entry field name of the cost-share ratio that is summed per date group.
	 */
	public static final String ENTRY_COSTSHARERATIO = "costshareratio";

	@Override
	public Set<String> preparePropertys() {
		// Adding "entry" makes sure the component rows are loaded for validate.
		Set<String> preparePropertys = super.preparePropertys();//父类提供了加载字段的默认方式
		preparePropertys.add("entry");
		return preparePropertys;
	}

	@Override
	public void validate() {
		for (ExtendedDataEntity entity : this.dataEntities) {
			DynamicObject assemBOM = entity.getDataEntity();

			//组装BOM明细校验
			DynamicObjectCollection assemBOMEntry = assemBOM.getDynamicObjectCollection("entry");
			//空分录不校验
			if (assemBOMEntry == null||assemBOMEntry.isEmpty()) {
				continue;
			}

			//组件编码不能与产品编码相同
			DynamicObject material = assemBOM.getDynamicObject("material");
			if (material != null && material.getPkValue() != null) {
				// rowIndex counts every row, including skipped ones, so the message shows the
				// row's 1-based position in the grid.
				int rowIndex = 0;
				for (DynamicObject billEntry : assemBOMEntry) {
					rowIndex++;
					DynamicObject entryMaterial = billEntry.getDynamicObject("entrymaterial");
					if (entryMaterial == null || entryMaterial.getPkValue() == null) {
						continue;
					}

					// The ids are compared as unboxed longs. Each matching row produces its own
					// error.
					if(((Long)material.getPkValue()).longValue()==((Long)entryMaterial.getPkValue()).longValue()){
						this.addMessage(entity, String.format(ResManager.loadKDString("“组件明细”第%s行的“组件编码”与“产品编码”不允许相同，请修改。",
								"IM-E-615755", "scmc-im-formplugin"), rowIndex), ErrorLevel.Error);

					}
				}
			}

			Map<String, BigDecimal> dateMap = new HashMap<>(assemBOMEntry.size());
			for (DynamicObject billEntry : assemBOMEntry) {
				/*
					按生效日期和失效日期汇总成本分摊比例
				 */
				Date validDate = DateUtils.getStartOfDay(billEntry.getDate("entryvaliddate"));
				// The start is floored to the start of its day and the end is raised to the end of
				// its day, so rows that differ only by time of day share a key, for example
				// "1000-2000".
				Date invalidDate = DateUtils.getEndOfDay(billEntry.getDate("entryinvaliddate"));
				BigDecimal ratio = billEntry.getBigDecimal(ENTRY_COSTSHARERATIO);
				String dateStr = validDate.getTime() + "-" + invalidDate.getTime();
				if (!dateMap.containsKey(dateStr)) {
					dateMap.put(dateStr, ratio);
				} else {
					dateMap.computeIfPresent(dateStr,
							(k, oldRtio) -> oldRtio.add(ratio));
				}
			}

			List<String> dateStrList = new ArrayList<>(dateMap.keySet());
			// dateMap always has at least one key here because the entry collection is not empty.
			// The keys are ordered by natural String order and then swept.
			dateStrList.sort(Comparator.comparing(Function.identity()));
			String[] currentEndDateInfo = dateStrList.get(0).split("-");
			long currentEndDate = Long.parseLong(currentEndDateInfo[1]);
			for (int i = 1; i < dateStrList.size(); ++i) {
				String[] dateRange = dateStrList.get(i).split("-");
				long startDate = Long.parseLong(dateRange[0]);
				long endDate = Long.parseLong(dateRange[1]);
				// A start equal to the furthest end seen counts as an overlap, so ranges [100,200]
				// and [200,300] clash. Only the first overlap is reported.
				if (startDate <= currentEndDate) {
					this.addMessage(entity, ResManager.loadKDString("组件明细的“生效日期”和“失效日期”存在重叠，请修改。",
							"IM-E-286886", "scmc-im-formplugin"), ErrorLevel.Error);
					break;
				}
				// Keeping the maximum end stops a short range that comes after a longer one from
				// hiding a later overlap.
				currentEndDate = Math.max(currentEndDate, endDate);
			}

			for (BigDecimal value : dateMap.values()) {
				// For example, two rows with the same dates and ratios 40 and 60 sum to 100 and
				// pass, while 40 and 50 sum to 90 and fail. At most one such message is added per
				// bill.
				if (value.compareTo(BigDecimalConstants.ZERO) != 0 &&
						value.compareTo(BigDecimalConstants.ONEHUNDRED) != 0) {
					this.addMessage(entity, ResManager.loadKDString(
							"生效日期和失效日期相同的组件明细分录，“成本分摊比例%”合计不等于0或者100，请修改。",
							"IM-E-571240", "scmc-im-formplugin"), ErrorLevel.Error);
					break;
				}
			}
		}
	}
}
