/*
 * Reads the data-source rules of the real-time inventory balance model and groups them per source
 * bill. Each queried row is one mapping entry; rows are folded into a map keyed by srcbill and
 * then wrapped as DymAccDSMappingBill objects in that order.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 动态账数据源
 * <p>
 * 数据源 im_dymacc_datasource 一行对应一个余额模型（dymaccmodel）的一张来源单据（srcbill），
 * 分录 mappingentry 逐行给出余额表字段（dimension）取单据的哪个字段（billfield），enable 为规则是否启用。
 * </p>
 */
public class DymAccDataSourceHelper {

    /** 更新即时库存的余额模型 */
    public static final String MODEL_REALBALANCE = "im_inv_realbalance";

    private static final String DATASOURCE = "im_dymacc_datasource";

    /**
     * 获取更新即时库存的来源单据及其字段映射
     *
     * @param onlyEnable true 只取启用的规则
     * @return 每张来源单据一项，按数据源的顺序
     */
    public static List<DymAccDSMappingBill> getUpdateBillFromDymAccDS(boolean onlyEnable) {
        QFilter filter = new QFilter("dymaccmodel", "=", MODEL_REALBALANCE);
        if (onlyEnable) {
            filter.and("enable", "=", Boolean.TRUE);
        }
        // LinkedHashMap keeps bills in first-seen query order and each bill's mappings in entry
        // order.
        Map<String, Map<String, String>> mappings = new LinkedHashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(DATASOURCE,
                "srcbill,mappingentry.dimension as dimension,mappingentry.billfield as billfield", filter.toArray())) {
            // A bill is registered even when none of its rows has a dimension, giving it an empty
            // mapping.
            Map<String, String> mapping = mappings.computeIfAbsent(row.getString("srcbill"), k -> new LinkedHashMap<>(16));
            String dimension = row.getString("dimension");
            // Rows without a dimension add no mapping; a repeated dimension keeps the last
            // billfield seen.
            if (!dimension.isEmpty()) {
                mapping.put(dimension, row.getString("billfield"));
            }
        }
        List<DymAccDSMappingBill> bills = new ArrayList<>(mappings.size());
        for (Map.Entry<String, Map<String, String>> e : mappings.entrySet()) {
            bills.add(new DymAccDSMappingBill(e.getKey(), e.getValue()));
        }
        return bills;
    }
}
