/*
 * Maps the other out bill and the other in bill to the entry fields that match the on-hand balance
 * dimensions other than lot number. The fields are read from the update rules the dynamic balance
 * data source returns. Both keys are always present, and a key keeps null unless the source
 * returns a mapping for that bill.
 */
package kd.scmc.im.consts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.scmc.im.business.helper.DymAccDSMappingBill;
import kd.scmc.im.business.helper.DymAccDataSourceHelper;

/**
 * 盘点方案常量
 */
public class InvCountSchemeConst {

    /** 余额表的批号维度 */
    private static final String DIMENSION_LOTNUM = "lotnum";

    /**
     * This prefix is removed from mapped values, so only entry-level field keys remain.
     */
    private static final String ENTRY_PREFIX = "billentry.";

    /**
     * 即时库存余额表排除批号后的维度，在其他出库单、其他入库单分录上对应的字段
     * <p>
     * key 为 im_otheroutbill、im_otherinbill；单据的即时库存更新规则未启用时其值为 null。
     * 字段按余额表维度名排序，两张单据的同一维度处在同一位置；只取分录上的字段（去掉 "billentry." 前缀）。
     * </p>
     *
     * @return 单据标识 -> 分录维度字段
     */
    public static Map<String, List<String>> getDymaccModelDimensionExcludeLotNum() {
        Map<String, List<String>> dimensions = new HashMap<>(4);
        dimensions.put("im_otheroutbill", null);
        dimensions.put("im_otherinbill", null);
        for (DymAccDSMappingBill bill : DymAccDataSourceHelper.getUpdateBillFromDymAccDS(true)) {
            // Bills other than the two seeded keys are skipped.
            if (!dimensions.containsKey(bill.getSrcbill())) {
                continue;
            }
            List<String> fields = new ArrayList<>(16);
            // The TreeMap orders entries by dimension key, so both bills list the same dimension
            // at the same index. Head-level fields and null values are dropped.
            for (Map.Entry<String, String> e : new TreeMap<>(bill.getMapping()).entrySet()) {
                String billField = e.getValue();
                if (!DIMENSION_LOTNUM.equals(e.getKey()) && billField != null && billField.startsWith(ENTRY_PREFIX)) {
                    fields.add(billField.substring(ENTRY_PREFIX.length()));
                }
            }
            // If the source returns the same bill twice, the later list replaces the earlier one.
            dimensions.put(bill.getSrcbill(), fields);
        }
        return dimensions;
    }
}
