/*
 * Holds a source bill form key and its dimension-to-field mapping as built by
 * DymAccDataSourceHelper; getMapping returns the held map itself, so callers share any change made
 * to it.
 */
package kd.scmc.im.business.helper;

import java.util.Map;

/**
 * 动态账数据源中的一张来源单据
 * <p>
 * srcbill 为来源单据标识；mapping 为余额表字段到单据字段的映射，如 "org" -> "org"、
 * "material" -> "billentry.material.masterid"，保持数据源中的行顺序。
 * </p>
 */
public class DymAccDSMappingBill {

    private final String srcbill;

    private final Map<String, String> mapping;

    public DymAccDSMappingBill(String srcbill, Map<String, String> mapping) {
        this.srcbill = srcbill;
        this.mapping = mapping;
    }

    public String getSrcbill() {
        return srcbill;
    }

    public Map<String, String> getMapping() {
        return mapping;
    }
}
