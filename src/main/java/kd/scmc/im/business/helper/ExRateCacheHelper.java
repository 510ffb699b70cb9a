/*
 * Finds the exchange rate from one currency to another in a rate table by querying bd_exrate and
 * picking the record with the latest effective date not after the given date.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 汇率查询
 * <p>
 * Rates are the records of entity bd_exrate (exratetable, srccurrency, tgtcurrency, exrate,
 * effectdate): one source-currency amount is exrate target-currency amounts from effectdate on.
 */
public class ExRateCacheHelper {

    /**
     * 汇率表中原币到目标币在该日期生效的汇率，同币为1，没有时为null
     */
    public static BigDecimal queryExRate(Long exRateTableId, Long srcCurrencyId, Long targetCurrencyId, Date date) {
        if (srcCurrencyId != null && srcCurrencyId.equals(targetCurrencyId)) {
            return BigDecimal.ONE;
        }
        // Without a rate table there is nothing to query, unless the currencies were equal above.
        if (exRateTableId == null) {
            return null;
        }
        QFilter filter = new QFilter("exratetable", "=", exRateTableId).and("srccurrency", "=", srcCurrencyId)
                .and("tgtcurrency", "=", targetCurrencyId);
        // With a null date no upper bound applies, so the newest record of all is chosen.
        if (date != null) {
            filter.and("effectdate", "<=", date);
        }
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "exrate,effectdate", filter.toArray());
        // 取最近生效的汇率
        DynamicObject latest = null;
        for (DynamicObject rate : rates) {
            // Only a strictly later date replaces the choice, so among records with equal dates
            // the first returned wins.
            if (latest == null || rate.getDate("effectdate").after(latest.getDate("effectdate"))) {
                latest = rate;
            }
        }
        return latest == null ? null : latest.getBigDecimal("exrate");
    }
}
