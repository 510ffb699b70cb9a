/*
 * Fetches cost prices for material requisition outbound entries from the fi/cal
 * CalCostPriceService and writes price and amount back to each entry. Inside the operation
 * transaction, it first caches each bill's exchange-rate inputs in cacheMap. It then asks the
 * service which bill fields map to costing fields and builds one parameter map per entry id. After
 * calling getPrice4ExtSys, it converts each returned price into the bill's settlement currency and
 * rounds the amount to that currency's amount precision, then saves the bills. cacheMap must be
 * filled before fillToBillEntry runs, because that method reads it by bill id.
 */
package kd.scmc.im.opplugin.outbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.scmc.im.business.helper.BillQtyAndUnitHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.ExRateCacheHelper;
import kd.scmc.im.validator.outbill.MaterialReqOutQueryPriceValidator;

/**
 * 外部单据取成本价
 *
 */
public class MaterialReqOutQueryPriceOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(MaterialReqOutQueryPriceOp.class);
    /**
     * PRICEKEY and CURRENCYKEY are the keys read from each entry's price result map.
     */
    private static final String PRICEKEY = "price";
    private static final String CURRENCYKEY = "currency";
    /**
     * This holds per-bill settings keyed by bill id: exRateDate, targetCurrency, precision and
     * exchangeRateTableID. It is plug-in instance state, rebuilt on every call to
     * cachePricingInfo.
     */
    private Map<Long, Map<String, Object>> cacheMap;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // The header date and settlement currency feed the currency conversion. The entry fields
        // can be mapped into pricing parameters or receive the results.
        fieldKeys.add("biztime");
        fieldKeys.add("bookdate");
        fieldKeys.add("settlecurrency");

        fieldKeys.add("billentry");
        fieldKeys.add("material");
        fieldKeys.add("auxpty");
        fieldKeys.add("warehouse");
        fieldKeys.add("location");
        fieldKeys.add("lotnumber");
        fieldKeys.add("outownertype");
        fieldKeys.add("outowner");
        fieldKeys.add("ownertype");
        fieldKeys.add("owner");
        fieldKeys.add("qty");
        fieldKeys.add("price");
        fieldKeys.add("amount");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // MaterialReqOutQueryPriceValidator is registered for this operation.
        e.addValidator(new MaterialReqOutQueryPriceValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        logger.info("MaterialReqOutQueryPriceOp=====开始外部单据取成本价, 单据数量:" + bills.length);

        // An empty array stops here, which matters because buildPriceParam reads bills[0].
        if (bills.length == 0) {
            return;
        }
        //缓存单据维度上的数据
        cachePricingInfo(bills);

        //调用成本价取价
        Map<Object, Map<String, Object>> costPriceResult = queryPrice(bills);
        logger.info("MaterialReqOutQueryPriceOp=====外部单据取成本价结果:" + costPriceResult);

        //外部单据数据填充
        fillToBill(bills, costPriceResult);

        //取价完成保存到数据库
        SaveServiceHelper.save(bills);

        logger.info("MaterialReqOutQueryPriceOp=====外部单据取成本价成功");
    }

    /**
     * 填充数据到单据
     *
     * @param bills
     * @param result
     */
    private void fillToBill(DynamicObject[] bills, Map<Object, Map<String, Object>> result) {
        // Each bill fills only its own entries. The bill id finds its cached currency data, and
        // the bill number is used in error messages.
        for (DynamicObject bill : bills) {
            String billNo = bill.getString("billno");
            Long billId = bill.getLong("id");
            DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("billentry");
            fillToBillEntry(billId, billNo, billEntry, result);
        }
    }

    /**
     * 填充数据到分录
     *
     * @param billNo
     * @param billEntry
     * @param result
     */
    private void fillToBillEntry(Long billId, String billNo, DynamicObjectCollection billEntry, Map<Object, Map<String, Object>> result) {
        // rowIndex is 1-based and counts every entry, including skipped ones, so the row reported
        // in an error matches the entry's position.
        int rowIndex = 0;
        // The rate cache is per bill and keyed by source currency. It is rebuilt for each bill,
        // because the rate date and rate table come from that bill.
        Map<Long, BigDecimal> currencyExrate = new HashMap<>(result.size());
        Map<String, Object> billExRateMap = cacheMap.get(billId); //缓存单据维度上的数据
        for (DynamicObject entry : billEntry) {
            rowIndex++;
            Long entryId = entry.getLong("id");
            Map<String, Object> priceResult = result.get(entryId);
            // An entry with no result, or an empty result, keeps its existing price and amount.
            if (priceResult == null || priceResult.size() == 0) {
                continue;
            }

            // 回填价格
            BigDecimal price = (BigDecimal) priceResult.get(PRICEKEY);
            Long currencyId = (Long) priceResult.get(CURRENCYKEY);
            Long targetCurrency = (Long) billExRateMap.get("targetCurrency");
            //换算成单据结算币种
            if (!targetCurrency.equals(currencyId)) {
                Long exRateTableId = (Long) billExRateMap.get("exchangeRateTableID");
                Date exRateDate = (Date) billExRateMap.get("exRateDate");
                BigDecimal exRate;
                // The first entry in a given currency queries the rate and later entries reuse it.
                // For example, three entries priced in the same foreign currency cause one
                // queryExRate call.
                if (!currencyExrate.containsKey(currencyId)) {
                    //查询汇率,货币缓存起来
                    exRate = ExRateCacheHelper.queryExRate(exRateTableId, currencyId, targetCurrency, exRateDate);
                    currencyExrate.put(currencyId, exRate);
                } else {
                    exRate = currencyExrate.get(currencyId);
                }
                // Without a rate the cost price cannot be stated in the settlement currency.
                if (exRate == null) {
                    String failReason = ResManager.loadKDString("单据“%s”第%s行：成本价币别到结算币别没有汇率，无法换算。", "MaterialReqOutQueryPriceOp_4", "scmc-im-opplugin", new Object[0]);
                    throw new KDBizException(String.format(failReason, billNo, rowIndex));
                }
                // The price is not rounded here. For example, a price of 10 at a rate of 7.1
                // becomes 71.0 in the settlement currency.
                price = price.multiply(exRate);
            }
            // The price is written even when it is zero; only the amount step below is skipped.
            entry.set("price", price);

            BigDecimal qty = entry.getBigDecimal("qty");
            // When qty or price is null or zero, the entry's amount is left unchanged.
            if (qty == null || price == null || price.compareTo(BigDecimal.ZERO) == 0 || qty.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            //计算金额
            int precision = (int) billExRateMap.get("precision");
            // The amount is qty × price, and showAmountErrorTip checks the unrounded value. For
            // example, 3 × 71.005 = 213.015, which HALF_UP at precision 2 stores as 213.02.
            BigDecimal amount_all = qty.multiply(price);
            BillQtyAndUnitHelper.showAmountErrorTip(amount_all);
            entry.set("amount", amount_all.setScale(precision, RoundingMode.HALF_UP));


        }
    }


    /**
     * 查询成本价
     *
     * @param bills
     */
    private Map<Object, Map<String, Object>> queryPrice(DynamicObject[] bills) {

        //获取单据映射核算字段
        Map<Long, Map<String, Object>> allParams = buildPriceParam(bills);

        //调用核算接口获得价格
        Map<Object, Map<String, Object>> costPriceResult = new HashMap<>(16);
        // Any exception from the costing service is logged and rethrown as KDBizException carrying
        // the stack text, so the whole operation fails.
        try {
            // The result is keyed by the entry ids used in allParams, and fillToBillEntry looks
            // entries up with entry.getLong("id"). The first argument "J" is passed as given.
            costPriceResult = (Map<Object, Map<String, Object>>) DispatchServiceHelper.
                    invokeBizService("fi", "cal", "CalCostPriceService", "getPrice4ExtSys",
                            new Object[]{"J", allParams});

        } catch (Exception e) {
            String erroInfo = String.format(ResManager.loadKDString("调用核算成本价取价服务异常：%s。", "MaterialReqOutQueryPriceOp_3", "scmc-im-opplugin", new Object[0]),
                    ExceptionUtils.getExceptionStackTraceMessage(e));
            logger.info("MaterialReqOutQueryPriceOp错误信息:" + erroInfo);
            throw new KDBizException(erroInfo);
        }
        logger.info("MaterialReqOutQueryPriceOp取价查询参数:" + allParams);
        return costPriceResult;
    }


    /**
     * 构建调用核算取价参数
     *
     * @param bills
     * @return
     */
    private Map<Long, Map<String, Object>> buildPriceParam(DynamicObject[] bills) {

        // The entity type comes from the first bill, so every bill in the batch is read with that
        // bill's field mapping.
        MainEntityType entityType = (MainEntityType) bills[0].getDataEntityType();
        // 单据映射核算字段
        Set<String> entities = new HashSet<>();
        String entityTypeStr = entityType.getName();
        entities.add(entityTypeStr);
        // The service returns a map from entity name to a mapping of costing field key to bill
        // field key.
        Map<String, Map<String, String>> resultMapping = (Map<String, Map<String, String>>) DispatchServiceHelper
                .invokeBizService("fi", "cal", "CalCostPriceService", "getBillFields", new Object[]{entities});
        // A missing or empty mapping stops the operation with a message naming the entity's
        // display name.
        if (resultMapping == null || resultMapping.size() == 0) {
            String failReason = ResManager.loadKDString("“%s”未配置“核算字段映射配置”，无法进行价格查询。", "MaterialReqOutQueryPriceOp_2", "scmc-im-opplugin", new Object[0]);
            throw new KDBizException(String.format(failReason, entityType.getDisplayName()));
        }

        Map<String, String> fieldMap = resultMapping.get(entityTypeStr);

        Map<String, String> headMap = new HashMap<>(fieldMap.size());
        Map<String, String> entryMap = new HashMap<>(fieldMap.size());
        for (Map.Entry<String, String> fieldEntry : fieldMap.entrySet()) {
            String costFieldKey = fieldEntry.getKey();
            String billFieldKey = fieldEntry.getValue();
            // Each mapped bill field is classified by the parent of its property. A parent equal
            // to the main entity makes it a header field, and billentry makes it an entry field.
            // Unknown fields and fields of other entries are dropped.
            IDataEntityProperty findProperty = entityType.findProperty(billFieldKey);
            if (findProperty == null) continue;
            String parentKey = findProperty.getParent().getName();
            if (StringUtils.isEmpty(parentKey)) continue;
            if (parentKey.equals(entityTypeStr)) {
                headMap.put(costFieldKey, billFieldKey);
            } else if (parentKey.equals("billentry")) {
                entryMap.put(costFieldKey, billFieldKey);
            }
        }


        // Header values are added first and entry values second, so an entry field overrides a
        // header field mapped to the same costing key.
        Map<Long, Map<String, Object>> allParams = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            Map<String, Object> pricingHeadParam = getPricingParam(bill, headMap);
            DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : billEntry) {
                Long entryId = entry.getLong("id");
                Map<String, Object> pricingParam = new HashMap<>(2);
                pricingParam.putAll(pricingHeadParam);
                pricingParam.putAll(getPricingParam(entry, entryMap));

                // An entry with no mapped values gets no parameters, so it receives no price and
                // fillToBillEntry skips it.
                if (pricingParam.size() == 0) continue;
                pricingParam.put("entityobject", entityTypeStr);
                allParams.put(entryId, pricingParam);
            }
        }
        return allParams;
    }


    /**
     * 构建取价参数
     * 按字段映射取值，基础资料取其id
     *
     * @param bill
     * @return
     */
    private static Map<String, Object> getPricingParam(DynamicObject bill, Map<String, String> billKeyMap) {
        // An empty or null mapping yields an empty map, which adds nothing to the combined
        // parameters.
        if (billKeyMap == null || billKeyMap.size() == 0) {
            return new HashMap<>();
        }
        Map<String, Object> paramMap = new HashMap<>(billKeyMap.size());
        for (Map.Entry<String, String> keyEntry : billKeyMap.entrySet()) {
            String key = keyEntry.getKey();
            Object value = bill.get(keyEntry.getValue());
            // A reference value is sent as its id. A bd_materialinventoryinfo reference is first
            // replaced by its masterid, so the costing service receives the master record's id.
            // Plain values, including null, are passed through unchanged.
            if (value instanceof DynamicObject) {
                DynamicObject dynaobject = (DynamicObject) value;
                if ("bd_materialinventoryinfo".equals(dynaobject.getDataEntityType().getName())) {
                    dynaobject = dynaobject.getDynamicObject("masterid");
                }
                value = dynaobject.getLong("id");
            }
            paramMap.put(key, value);
        }
        return paramMap;
    }


    /**
     * 缓存单据维度上的数据
     *
     * @param bills
     */
    private void cachePricingInfo(DynamicObject[] bills) {
        // A new map is created on each call, so data from earlier batches never leaks into this
        // one.
        cacheMap = new HashMap<>(bills.length);
        for (DynamicObject bill : bills) {
            Map<String, Object> exRateMap = new HashMap<>(8);

            Long billId = bill.getLong("id");
            //业务日期
            Date exRateDate = bill.getDate("biztime");
            //结算币别bd_currency
            DynamicObject targetCurrency = bill.getDynamicObject("settlecurrency");
            //组织对应的汇率表
            DynamicObject org = bill.getDynamicObject("org");
            // The org id selects the exchange-rate table through CurrencyHelper's cache.
            Long orgId = org.getLong("id");
            Map<String, Long> currencyAndExRateTable = CurrencyHelper.getCurrencyAndExRateTableCache(orgId);
            Long exchangeRateTableID = currencyAndExRateTable.get("exchangeRateTableID");

            //汇率计算要素
            exRateMap.put("exRateDate", exRateDate);
            // The settlement currency's id and amtprecision are cached. Later they decide whether
            // each price needs conversion and how the amount is rounded.
            exRateMap.put("targetCurrency", targetCurrency.getLong("id"));
            exRateMap.put("precision", targetCurrency.getInt("amtprecision"));
            exRateMap.put("exchangeRateTableID", exchangeRateTableID);
            cacheMap.put(billId, exRateMap);
        }
    }


}
