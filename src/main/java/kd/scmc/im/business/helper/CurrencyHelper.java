/*
 * Looks up an organisation's base currency and exchange-rate table. getCurrencyAndExRateTable runs
 * the query and returns their ids in a small map; the other methods call it and, when an id is
 * present, load the full currency or rate-table record from it.
 */
package kd.scmc.im.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织的本位币与汇率表
 * <p>
 * An org's base currency and exchange-rate table are read from its accounting information
 * (entity bd_accountinginfo: org, basecurrency, exratetable).
 */
public class CurrencyHelper {

    private static final String ACCOUNTING_INFO = "bd_accountinginfo";

    /**
     * 组织本位币，没有时为null
     */
    public static DynamicObject getCurrency(Long orgId) {
        // Each call queries the accounting info and then loads the currency, so two round trips
        // per org.
        Long currencyId = getCurrencyAndExRateTable(orgId).get("baseCurrencyID");
        return currencyId == null ? null : BusinessDataServiceHelper.loadSingle(currencyId, "bd_currency");
    }

    /**
     * 组织本位币与汇率表：key baseCurrencyID、exchangeRateTableID，组织没有核算信息时为空map
     */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        Map<String, Long> result = new HashMap<>(2);
        DynamicObjectCollection infos = QueryServiceHelper.query(ACCOUNTING_INFO, "basecurrency,exratetable",
                new QFilter("org", "=", orgId).toArray());
        if (infos.isEmpty()) {
            return result;
        }
        // When an org has several accounting-info rows, only the first returned is used.
        DynamicObject info = infos.get(0);
        long currencyId = info.getLong("basecurrency");
        long exRateTableId = info.getLong("exratetable");
        // A zero id means the field is empty, so its key is left out and callers then read null
        // from the map.
        if (currencyId != 0L) {
            result.put("baseCurrencyID", currencyId);
        }
        if (exRateTableId != 0L) {
            result.put("exchangeRateTableID", exRateTableId);
        }
        return result;
    }

    /**
     * 同getCurrencyAndExRateTable，取价时按单据逐张调用；从不为null
     */
    public static Map<String, Long> getCurrencyAndExRateTableCache(Long orgId) {
        // Runs the same query on every call; no result is kept between calls here.
        return getCurrencyAndExRateTable(orgId);
    }

    /**
     * 组织的汇率表，没有时为null
     */
    public static DynamicObject getExRateTable(Long orgId) {
        // Like getCurrency, this queries the accounting info and then loads the rate table by id.
        Long exRateTableId = getCurrencyAndExRateTable(orgId).get("exchangeRateTableID");
        return exRateTableId == null ? null : BusinessDataServiceHelper.loadSingle(exRateTableId, "bd_exratetable");
    }
}
