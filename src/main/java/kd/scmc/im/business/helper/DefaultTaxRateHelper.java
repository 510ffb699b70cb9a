/*
 * Sets an entry's tax rate from the default tax rate of the bill's supplier or customer,
 * remembering each partner's rate in a map the caller supplies.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 默认税率
 */
public class DefaultTaxRateHelper {

    /**
     * 分录税率取单据供应商（或客户）的默认税率；无供应商（客户）时不处理
     *
     * @param supOrCusKey 供应商或客户字段
     * @param cache 供应商（客户）id -> 税率
     */
    public static void setTaxRate(DynamicObject bill, String supOrCusKey, DynamicObject entry,
            Map<Long, BigDecimal> cache) {
        DynamicObject supOrCus = bill.getDynamicObject(supOrCusKey);
        if (supOrCus == null) {
            return;
        }
        Long supOrCusId = (Long) supOrCus.getPkValue();
        BigDecimal taxRate = cache.get(supOrCusId);
        // The caller's map is filled the first time a partner is met, so later entries of the same
        // partner skip reading its record; a partner without a default tax rate is cached and set
        // as zero.
        if (taxRate == null) {
            DynamicObject taxRateObj = supOrCus.getDynamicObject("taxrate");
            taxRate = taxRateObj == null ? BigDecimal.ZERO : taxRateObj.getBigDecimal("taxrate");
            cache.put(supOrCusId, taxRate);
        }
        entry.set("taxrate", taxRate);
    }
}
