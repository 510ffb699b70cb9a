/*
 * Completes and checks inventory bills built from an import template, collecting problems as
 * messages rather than throwing. The constructor drives a fixed pipeline: a batch pre-pass loads
 * measure units, allowed assist units and auxiliary-property values into instance maps; then, for
 * each bill, header partners and gift discounts are pushed onto entries, each entry gets its
 * units, quantities, second unit and auxiliary properties resolved, and the bill is recalculated
 * for tax rate, deductible rate, amounts and material cost. A final pass turns each entry's
 * comma-separated serial-number text into serial-number relation records and saves them, but only
 * when no message was recorded. Entry steps read the maps filled by the pre-pass, and later bill
 * steps read the base quantities set per entry, so the call order matters. Callers read the
 * collected messages through getErrorMsg.
 */
package kd.scmc.im.validator.improt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.enums.UnitConvertDirEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.algorithm.SimpleAlgorithmForBotp;
import kd.scmc.im.business.algorithm.TaxAlgorithmForBotp;
import kd.scmc.im.business.helper.AuxQtyAndUnitHelper;
import kd.scmc.im.business.helper.BillQtyAndUnitHelper;
import kd.scmc.im.business.helper.DefaultTaxRateHelper;
import kd.scmc.im.business.helper.FarmProductsHelper;
import kd.scmc.im.business.helper.InvoiceBizHelper;
import kd.scmc.im.business.helper.SetValueForBotpWBHelper;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.consts.Constants;
import kd.scmc.im.enums.DiscountTypeEnum;
import kd.scmc.im.enums.PrecisionAccountEnum;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.IMStringUtils;
import kd.sdk.annotation.SdkDeprecated;

public class BillTplImportHandle {
    /**
     * Shared by every check in the pipeline; a non-empty list makes handleSnTextTag skip saving,
     * and getErrorMsg hands out a copy.
     */
    private List<String> errorMsg = new ArrayList<>();
    /**
     * Master material id to the ids of its enabled auxiliary-property values. cache2Auxpty fills
     * it, appending when one material has several value records, and check4auxpty matches entry
     * auxpty values against it.
     */
    private Map<Long, List<String>> materialAux = new HashMap<>();
    private List<String> flexFieldlist = new ArrayList<>();
    /**
     * Master material id to the unit ids AuxQtyAndUnitHelper allows for it. It stays null until
     * cache2Auxpty runs, so the entry handlers depend on beforeHandleBills having run first.
     */
    private Map<Long, List<Long>> unitlist = null;
    /**
     * Measure units by id, loaded in one cached read; defaults for unit, base unit and second unit
     * come from here, and an id that was not loaded yields null.
     */
    private Map<Object, DynamicObject> unitsMap = null;
    /**
     * Key is "material_unit_base" built from pk values; value is a single numerator-to-denominator
     * pair from getMUConv. A missing or zero-numerator conversion is not stored, so the query
     * repeats for each later entry with the same key.
     */
    private Map<String, Map<Integer, Integer>> unitRateConv= new HashMap<>();

    /**
     * Second-unit rates as strings, keyed by material, source and target unit; a zero rate is
     * stored too, so a missing conversion is queried only once.
     */
    private Map<String, String> rateCache = new HashMap<>(16);
    /**
     * Handed to DefaultTaxRateHelper.setTaxRate so default tax rates looked up for one entry can
     * be reused for later entries and bills of the same import.
     */
    private Map<Long, BigDecimal> taxRateCache = new HashMap<>(16);

    /**
     * 默认发票业务类型
     */
    private static final Long DEFAULT_INVOICE_BIZ = 1533341968170710016L;

    /**
     * All work happens during construction, so each batch needs a new instance and its messages
     * are ready once the constructor returns; every bill must carry a billentry collection.
     */
    @SdkDeprecated
    public BillTplImportHandle(List<DynamicObject> datas) {
        initData(datas);
    }

    /**
     * Calls the protected hooks in a fixed order. Because this runs from the constructor, an
     * overriding hook in a subclass runs before that subclass's own fields are initialised.
     */
    private void initData(List<DynamicObject> datas) {

        // Must come first: check2UnitAndQty and checkByUnit2nd read unitsMap and unitlist, which
        // are loaded here.
        beforeHandleBills(datas);

        for (DynamicObject data : datas) {
            DynamicObjectCollection enrtyList = data.getDynamicObjectCollection("billentry");
            // The entity name, for example "im_purinbill", selects the branches taken in every
            // later step.
            String formId = data.getDynamicObjectType().getName();

            // Runs before the entries are converted, so partner and discount defaults are in place
            // when the entries are handled.
            beforeHandleEntries(data, enrtyList, formId);

            for (DynamicObject entry : enrtyList) {

                handleEntry(formId, entry);

            }
            // Runs after every entry of this bill has been converted, so the recalculation sees
            // the final quantities and base quantities.
            afterHandleEntries(data, enrtyList, formId);
        }
        // Runs after all bills so primary keys for new bills and entries can be generated in one
        // call each.
        afterHandleBills(datas);
    }

    /**
     * 单据级别处理体外
     * @param datas
     */
    protected void beforeHandleBills(List<DynamicObject> datas) {
        // 缓存辅助属性相关信息
        cache2Auxpty(datas);
    }

    /**
     * 单据级别处理体内
     * @param data
     * @param enrtyList
     * @param formId
     */
    protected void beforeHandleEntries(DynamicObject data, DynamicObjectCollection enrtyList,
        String formId) {

        // 设置可抵扣率的值
        FarmProductsHelper.setDeductibleRate(data);

        // Only purchase inbound, purchase receive, sales outbound and outsourced purchase inbound
        // get partner defaults; other types stop after the deductible rate above.
        if (!("im_purinbill".equals(formId)
            || "im_purreceivebill".equals(formId)
            || "im_saloutbill".equals(formId)
            || "im_ospurinbill".equals(formId)
        )) {
            return;
        }

        // Sales outbound takes its partner from the header customer; the other three types take
        // the header supplier.
        Object headSupOrCustomer = null;
        if ("im_saloutbill".equals(formId)) {
            headSupOrCustomer = data.get("customer");
        } else {
            headSupOrCustomer = data.get("supplier");
        }
        // 外采填充发票业务类型
        if ("im_purinbill".equals(formId)
                || "im_ospurinbill".equals(formId)) {
            // Only the two inbound purchase types carry an invoice business type.
            setInvoiceBizType(data);
        }
        for (DynamicObject entry : enrtyList) {

            // Gift handling reads the header istax flag, so it is done per entry with the bill at
            // hand.
            setByIsPresent(data, entry);

            // The header field is cast to DynamicObject, so it must hold a base-data object when
            // it is set.
            if (headSupOrCustomer != null) {
                setSupplierOrCustomer(formId, entry, (DynamicObject) headSupOrCustomer);
            }
        }
    }

    /**
     * 设置发票业务类型
     * @param data
     */
    private void setInvoiceBizType(DynamicObject data) {
        // 如果已填充发票业务类型,跳过
        DynamicObject dataInvoiceBizType = data.getDynamicObject("invoicebiztype");
        // An invoice business type that came with the import is kept.
        if (dataInvoiceBizType != null) {
            return;
        }

        // 发票业务类型取供应商档案-开票分类的发票业务类型
        DynamicObject supplier = data.getDynamicObject("supplier");
        // Loaded before the supplier check, so every call that gets this far performs this load
        // even when the supplier path finds another type.
        DynamicObject defaultInvoiceBizType = BusinessDataServiceHelper.loadSingle(DEFAULT_INVOICE_BIZ,
                "bd_invoicebiztype");
        if (supplier == null) {
            data.set("invoicebiztype", defaultInvoiceBizType);
            return;
        }
        // The supplier's invoice category decides the type; without one the default applies.
        DynamicObject invoiceType = (DynamicObject) supplier.get("invoicecategory");
        if (invoiceType != null) {
            String appId = "im";
            Long invoiceTypeId = invoiceType.getLong("id");
            // Remote business service lookup with the category id and app id "im"; a null result
            // falls back to the default type.
            DynamicObject invoiceBizType = (DynamicObject) DispatchServiceHelper.invokeBizService(
                    "mpscmm", "msbd",
                    "CommonHelperService",
                    "getInvoiceBizType", new Object[] {invoiceTypeId, appId});
            if (invoiceBizType != null) {
                data.set("invoicebiztype", invoiceBizType);
            } else {
                data.set("invoicebiztype", defaultInvoiceBizType);
            }
        }
        else {
            data.set("invoicebiztype", defaultInvoiceBizType);
        }
    }

    /**
     * Order matters: check2UnitAndQty sets baseunit and baseqty, which checkByUnit2nd and
     * update2Rate read next. Subclasses can override this to add steps.
     */
    protected void handleEntry(String formId, DynamicObject entry) {
        // 根据计量单位处理计量单位，基本单位，数量 和 基本数量
        this.check2UnitAndQty(entry, formId);

        // 设置第二单位
        this.checkByUnit2nd(entry);

        // 处理辅助属性
        this.check4auxpty(entry);

    }

    /**
     * Fills empty partner fields of one entry from the header partner. The partner's bizfunction
     * is treated as text and tested with contains for the codes "1", "2" and "3".
     */
    private void setSupplierOrCustomer(String formId, DynamicObject entry, DynamicObject headSupOrCustomer) {
        Object bizFunction = headSupOrCustomer.get("bizfunction");
        if (bizFunction == null) {
            return;
        }
        String bizFunctionStr = bizFunction.toString();
        // Each item maps an entry field to a pair: the business function code and the header
        // partner's linked-partner field.
        Map<String, String[]> fieldFunctionMap = new HashMap<>(8);
        if ("im_saloutbill".equals(formId)) {
            // key: 单据体字段，value:1.客户的业务属性值，2.单据头字段
            fieldFunctionMap.put("reccustomer", new String[]{"1", "delivercustomerid"});
            fieldFunctionMap.put("settlecustomer", new String[]{"2", "invoicecustomerid"});
            fieldFunctionMap.put("payingcustomer", new String[]{"3", "paymentcustomerid"});
        } else {
            fieldFunctionMap.put("providersupplier", new String[]{"1", "deliversupplierid"});
            fieldFunctionMap.put("invoicesupplier", new String[]{"2", "invoicesupplierid"});
            fieldFunctionMap.put("receivesupplier", new String[]{"3", "receivingsupplierid"});
        }
        for (Map.Entry<String, String[]> functionEntry : fieldFunctionMap.entrySet()) {
            String fieldKey = functionEntry.getKey();
            String[] value = functionEntry.getValue();
            Object importValue = entry.get(fieldKey);
            // Only empty fields are filled, so imported partner values are kept.
            if (importValue == null) {
                // Delivery-side fields take the header partner itself when its functions include
                // the code. Example: bizfunction "1,2" gives reccustomer the customer, and
                // settlecustomer gets invoicecustomerid if set, else the customer because "2" is
                // present.
                if ("providersupplier".equals(fieldKey) || "reccustomer".equals(fieldKey)) {
                    importValue = bizFunctionStr.contains(value[0]) ? headSupOrCustomer : null;
                } else {
                    // The other fields prefer the partner's own linked partner and fall back to
                    // the partner only when its functions include the code.
                    Object tabValue = headSupOrCustomer.get(value[1]);
                    importValue = tabValue == null ? (bizFunctionStr.contains(value[0]) ?
                            headSupOrCustomer : null) : tabValue;
                }
                // May write null explicitly when neither source applies.
                entry.set(fieldKey, importValue);
            }
        }
    }

    /**
     * Sets discount fields on gift entries; entries without ispresent set true are left alone.
     */
    private void setByIsPresent(DynamicObject data, DynamicObject entry) {
        Object isPresent = entry.get("ispresent");
        if (isPresent == null || !((boolean)isPresent)) {
            return;
        }
        // Without the header istax flag the price field cannot be chosen, so nothing is changed.
        Object isTax = data.get("istax");
        if (isTax == null) {
            return;
        }
        // Tax-inclusive bills check priceandtax, others check price.
        Object price = entry.get(((boolean)isTax) ? "priceandtax" : "price");
        // A non-zero price gets a rate discount of 100; a zero or missing price gets no discount
        // type and a zero rate.
        if (price != null && BigDecimal.ZERO.compareTo((BigDecimal)price) != 0) {
            entry.set("discounttype", DiscountTypeEnum.DISRATE.getValue());
            entry.set("discountrate", Constants.ONE_HUNDRED);
        } else {
            entry.set("discounttype", DiscountTypeEnum.NULL.getValue());
            entry.set("discountrate", Constants.ZERO);
        }
    }

    /**
     * Tax rate is recalculated before the deductible rate because setDeductibleRate copies each
     * entry's taxrate; checkAmount runs after calByQty so it sees the recomputed amounts.
     */
    protected void afterHandleEntries(DynamicObject data, DynamicObjectCollection enrtyList,
        String formId) {
        // Only purchase inbound and sales outbound get the BOTP write-back values.
        if ("im_purinbill".equals(formId)) {
            SetValueForBotpWBHelper.purInSetValueByImport(data);
        } else if ("im_saloutbill".equals(formId)) {
            SetValueForBotpWBHelper.salOutSetValueByImport(data);
        }

        // 重算税率
        reCalTaxRate(formId, data, enrtyList);

        // 设置可抵扣率
        setDeductibleRate(data, enrtyList);

        // 根据表体数量字段重算
        this.calByQty(formId, data);

        // 检查大额
        this.checkAmount(formId, data);
        // 计算单位材料成本 材料成本
        this.calMaterialCost(formId, data);

    }

    /**
     * Subclasses can extend this hook, and it runs once for the whole batch.
     */
    protected void afterHandleBills(List<DynamicObject> datas) {
        handleSnTextTag(datas);
    }

    /**
     * @Description 序列号导入
     * @param datas
     * @return void
     */
    private void handleSnTextTag(List<DynamicObject> datas) {

        // Counts new bills and entries first so ids can be requested in one call per kind.
        int needBillIdCount = 0;
        int needEntryIdCount = 0;
        // 1.如果存在新增的单据，需要生成主键
        for (DynamicObject data : datas) {
            // New objects carry a pk of zero or less; the cast assumes a long pk.
            if ((long)data.getPkValue() <= 0) {
                needBillIdCount += 1;
            }
            // 新增的分录也需要填充id
            DynamicObjectCollection entries =
                data.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entries) {
                if ((long)entry.getPkValue() <= 0) {
                    needEntryIdCount += 1;
                }
            }
        }

        // 一次性生成主键id
        long[] billIds = needBillIdCount > 0 ? DB.genGlobalLongIds(needBillIdCount) : new long[0];
        // Empty arrays avoid a generator call when nothing is new.
        long[] entryIds =
            needEntryIdCount > 0 ? DB.genGlobalLongIds(needEntryIdCount) : new long[0];

        int billIdIdx = 0;
        int entryIdIdx = 0;

        // Only entries with non-blank sntext_tag are collected, using their now-final ids, to look
        // up existing relations.
        Set<Long> allEntryIds = new HashSet<Long>();
        for (DynamicObject data : datas) {
            long billId = (long)data.getPkValue();
            if (billId <= 0) {
                // The indexes cannot run past the arrays because the same pk test was used when
                // counting.
                billId = billIds[billIdIdx++];
                data.set("id", billId);
            }
            // 新增的分录也需要填充id
            DynamicObjectCollection entries =
                data.getDynamicObjectCollection("billentry");

            for (DynamicObject entry : entries) {
                long entryId = (long)entry.getPkValue();
                if (entryId <= 0) {
                    entryId = entryIds[entryIdIdx++];
                    entry.set("id", entryId);
                }

                // 是否有序号
                String snTextTag = entry.getString("sntext_tag");
                if (!StringUtils.isBlank(snTextTag)) {
                    allEntryIds.add(entryId);
                }
            }
        }

        // 2.获取已经存在的序列号流水数据
        Map<Long, DynamicObject> existEntryRelMap = new HashMap<Long, DynamicObject>(16);
        getBillSnRelation(allEntryIds, existEntryRelMap);

        // 3.组装数据
        List<DynamicObject> updateSNRelationsForSave = new ArrayList<>(16);
        List<DynamicObject> newSNRelationsForSave = new ArrayList<>(16);
        for (DynamicObject data : datas) {
            // 单据id
            long billId = (long)data.getPkValue();
            // 单据类型
            String billType = data.getDynamicObjectType().getName();
            // 组织id
            DynamicObject org = "im_transdirbill".equals(billType) ? data.getDynamicObject("outorg")
                : data.getDynamicObject("org");
            // Null when the bill has no org; serial rows then get a null invorg.
            Object invOrgId = org != null ? org.getPkValue() : null;
            DynamicObjectCollection entries =
                data.getDynamicObjectCollection("billentry");
            // One-based row number used in messages; it advances for every entry, including those
            // without serial text.
            int entryIndex = 1;
            for (DynamicObject entry : entries) {
                DynamicObject entryRel = buildBillSNRelation(billType, billId, entry, entryIndex,
                    invOrgId, existEntryRelMap);
                if (entryRel != null) {
                    // 如果主键id不为null或者0，则为更新的数据
                    Object pkValue = entryRel.getPkValue();
                    // A relation made by newDynamicObject has no stored pk yet, so it is inserted;
                    // one loaded from the relation table is updated.
                    if (pkValue == null || pkValue.equals(0L)) {
                        newSNRelationsForSave.add(entryRel);
                    } else {
                        updateSNRelationsForSave.add(entryRel);
                    }

                }
                entryIndex = entryIndex + 1;
            }
        }

        // 如果有异常信息，则不走保存流程
        if (!errorMsg.isEmpty()) {
            return;
        }

        // 修改数据
        if (!updateSNRelationsForSave.isEmpty()) {
            // Updates and inserts are saved as two separate batches.
            SaveServiceHelper.save(
                updateSNRelationsForSave.toArray(new DynamicObject[updateSNRelationsForSave.size()]));
        }
        // 新增数据
        if (!newSNRelationsForSave.isEmpty()) {
            SaveServiceHelper.save(
                newSNRelationsForSave.toArray(new DynamicObject[newSNRelationsForSave.size()]));
        }
    }

    /**
     * Loads existing serial-number relations for billentry entries and keys them by entryid; if
     * two relations share an entry id, the later one wins.
     */
    private void getBillSnRelation(Set<Long> allEntryIds, Map<Long, DynamicObject> existRelMap) {
        if (allEntryIds.isEmpty()) {
            return;
        }
        QFilter filter =
            new QFilter("entrykey", "=", "billentry").and("entryid", "in", allEntryIds);
        String selectProperties =
            "billtype,billid,entrykey,entryid,entryentity.snnumber,entryentity.snmainfileid,entryentity.seq,entryentity.invorg,entryentity.handlestatus";
        DynamicObject[] existRels = BusinessDataServiceHelper.load("sbs_billsnrelation",
            selectProperties, filter.toArray());
        for (DynamicObject rel : existRels) {
            existRelMap.put(rel.getLong("entryid"), rel);
        }
    }


    /**
     * @Description 序列号解析
     * @param billType 单据类型
     * @param billId 单据主键id
     * @param entry 单据分录
     * @param entryIndex 分录行号
     * @param invOrgId 库存组织id
     * @param existRelMap 已存在的序列号流水，按分录id
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    private DynamicObject buildBillSNRelation(String billType, long billId, DynamicObject entry, int entryIndex,
        Object invOrgId, Map<Long, DynamicObject> existRelMap) {
        // 是否有序号
        String snTextTag = entry.getString("sntext_tag");
        // Entries without serial text produce no relation.
        if (StringUtils.isBlank(snTextTag)) {
            return null;
        }
        // Example: "A1, ,B2 " becomes [A1, B2], since blank parts are dropped and the rest
        // trimmed.
        String[] rawArray = snTextTag.split(",");
        List<String> snList = new ArrayList<String>();
        for (String sn : rawArray) {
            if (!StringUtils.isBlank(sn)) {
                snList.add(sn.trim());
            }
        }
        if (snList.isEmpty()) {
            return null;
        }
        // 序列号数量必须与基本数量相等
        BigDecimal baseQty = entry.getBigDecimal("baseqty");
        // intValue drops the fraction, so a base quantity of 2.5 needs exactly 2 serial numbers; a
        // missing base quantity counts as 0.
        int baseQtyInt = baseQty == null ? 0 : baseQty.intValue();
        IDataEntityType dataEntityType = entry.getDataEntityType();
        LocaleString displayName = dataEntityType.getDisplayName();
        // The count must equal the base quantity; either mismatch records a message and yields no
        // relation.
        if (snList.size() > baseQtyInt) {
            errorMsg.add(ResManager.loadKDString(
                "{0}第{1}行，序列号数量{2}大于基本数量{3}，请修改。", "IM-E-snQtyOver", "scmc-im-opplugin",
                displayName.getLocaleValue(), entryIndex, snList.size(),
                baseQtyInt));
            return null;
        }
        if (snList.size() < baseQtyInt) {
            errorMsg.add(ResManager.loadKDString(
                "{0}第{1}行，序列号数量{2}小于基本数量{3}，请修改。", "IM-E-snQtyLess", "scmc-im-opplugin",
                displayName.getLocaleValue(), entryIndex, snList.size(),
                baseQtyInt));
            return null;
        }

        // 获取流水表中对应的分录数据
        long entryId = (long)entry.getPkValue();
        // An existing relation is reused, so a re-import updates it instead of adding a second
        // one.
        DynamicObject billSNRelation = existRelMap.get(entryId);

        // 如果没有数据需要新增一个单据
        if (billSNRelation == null) {
            billSNRelation = BusinessDataServiceHelper.newDynamicObject("sbs_billsnrelation");
            billSNRelation.set("billtype", billType);
            billSNRelation.set("entrykey", "billentry");
            billSNRelation.set("billid", billId);
            billSNRelation.set("entryid", entryId);
        }

        // 更新单据的序列号信息
        DynamicObjectCollection entryEntity = billSNRelation.getDynamicObjectCollection("entryentity");
        // Clearing first means the imported list replaces the stored serial rows rather than
        // adding to them.
        entryEntity.clear();
        int seq = 1;
        for (String sn : snList) {
            DynamicObject snRow = entryEntity.addNew();
            snRow.set("snnumber", sn);
            snRow.set("seq", seq++);
            snRow.set("invorg", invOrgId);
            // Each row is numbered from 1 and given the bill's stock org and handle status "A".
            snRow.set("handlestatus", "A");
        }
        // snList is not empty at this point, so rows were added and the relation is returned.
        return entryEntity.size() > 0 ? billSNRelation : null;
    }


    /**
     * 设置可抵扣率
     * @param data
     * @param entryList
     */
    private void setDeductibleRate(DynamicObject data, DynamicObjectCollection entryList) {
        // Only bills InvoiceBizHelper treats as purchase inbound types are changed, and only when
        // they carry an invoice business type.
        boolean purInBillType = InvoiceBizHelper.isPurInBillType(data);
        if (purInBillType) {

            DynamicObject invoiceBiz = data.getDynamicObject("invoicebiztype");
            if (invoiceBiz == null) {
                return;
            }
            String invoiceBizNum = invoiceBiz.getString("number");
            for (DynamicObject entry : entryList) {
                // 业务类型为SP00002_S或SP00004_S且表体纳税人类型=1时，可抵扣率=相同行的税率，否则为0
                String taxPayerType = entry.getString("taxpayertype");
                // Example: invoice business number SP00002_S with entry taxpayertype "1" and
                // taxrate 13 gives deductiblerate 13; any other number or taxpayer type gives 0.
                if ((!("SP00002_S".equals(invoiceBizNum) || "SP00004_S".equals(invoiceBizNum)))
                    || !"1".equals(taxPayerType)) {
                    entry.set("deductiblerate", BigDecimal.ZERO);
                    continue;
                }
                Object taxRate = entry.get("taxrate");
                entry.set("deductiblerate", taxRate);
            }
        }
    }

    /**
     * Sets each entry's taxrate for the four partner-bearing bill types; sales outbound looks up
     * defaults by customer, the others by supplier.
     */
    private void reCalTaxRate(String formId, DynamicObject data,
        DynamicObjectCollection entryList) {
        boolean hasTaxRateBill = true;
        String supOrCusKey = "supplier";
        if ("im_saloutbill".equals(formId)) {
            supOrCusKey = "customer";
        } else if (!("im_purreceivebill".equals(formId)
            || "im_purinbill".equals(formId)
            || "im_ospurinbill".equals(formId))) {
            hasTaxRateBill = false;
        }
        if (!hasTaxRateBill) {
            return;
        }
        for (DynamicObject entry : entryList) {
            DynamicObject taxRateId =
                entry.getDynamicObject("taxrateid");
            // Without a tax-rate record, the helper derives one from the header partner, using
            // taxRateCache; with one, its rate replaces any imported taxrate.
            if (taxRateId == null) {
                DefaultTaxRateHelper.setTaxRate(data, supOrCusKey, entry, taxRateCache);
            } else {
                entry.set("taxrate", taxRateId.getBigDecimal("taxrate"));
            }
        }
    }

    /**
     * Only initial sales outbound bills are changed; every other bill keeps its material cost
     * fields as imported.
     */
    private void calMaterialCost(String formId, DynamicObject data) {
        if ("im_saloutbill".equals(formId)) {
            boolean isInitBill = data.getBoolean("isinitbill");
            boolean isInputAmount = data.getBoolean("inputamount");
            if (isInitBill) {
                DynamicObjectCollection enrtyList =
                    data.getDynamicObjectCollection("billentry");
                for (DynamicObject entry : enrtyList) {
                    BigDecimal qty = entry.getBigDecimal("qty");
                    qty = qty == null ? BigDecimal.ZERO : qty;
                    // Both precisions fall back to 2 when the bill has no currency.
                    int amtPrecision = getPrecision(data, "currency",
                        "amtprecision");
                    int pricePrecision = getPrecision(data, "currency",
                        "priceprecision");
                    // With inputamount set, unit material cost = materialcost ÷ qty, rounded half
                    // up to the currency's priceprecision. For example, 10 ÷ 3 at precision 4
                    // gives 3.3333; a zero qty records an error instead. Otherwise materialcost =
                    // unitmaterialcost × qty at amtprecision.
                    if (isInputAmount) {
                        BigDecimal mCost =
                            entry.getBigDecimal("materialcost");

                        mCost = mCost == null ? BigDecimal.ZERO : mCost;
                        if (qty.signum() == 0) {
                            errorMsg.add(ResManager.loadKDString("数量为0时不能按材料成本计算单位材料成本，请修改。",
                                "BillTplImportHandle_4", "scmc-im-opplugin"));
                            // A zero quantity skips only this entry; the remaining entries are
                            // still calculated.
                            continue;
                        }
                        entry.set("unitmaterialcost",
                            mCost.divide(qty, pricePrecision, RoundingMode.HALF_UP));
                    } else {
                        BigDecimal baseMCost =
                            entry.getBigDecimal("unitmaterialcost");

                        baseMCost = baseMCost == null ? BigDecimal.ZERO : baseMCost;
                        entry.set("materialcost",
                            baseMCost.multiply(qty).setScale(amtPrecision, RoundingMode.HALF_UP));
                    }

                }
            }
        }
    }

    /**
     * Returns 2 when the currency field is empty, otherwise the currency's value for precisionKey.
     */
    private int getPrecision(DynamicObject data, String currencyKey, String precisionKey) {
        int precision = 2;
        DynamicObject currency = data.getDynamicObject(currencyKey);
        if (currency != null) {
            precision = currency.getInt(precisionKey);
        }
        return precision;
    }

    /**
     * Only production inbound amounts are checked; the loop stops at the first overflow, so one
     * bill adds at most one message.
     */
    private void checkAmount(String formId, DynamicObject data) {
        if ("im_productinbill".equals(formId)) {
            DynamicObjectCollection enrtyList =
                data.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : enrtyList) {
                BigDecimal amount = entry.getBigDecimal("amount");
                boolean flag = checkBigDecimal(amount);
                if (!flag) {
                    return;
                }
            }
        }
    }

    /**
     * 金额不能超过最大值
     *
     * @param amount
     * @return
     */
    private boolean checkBigDecimal(BigDecimal amount) {
        // Only amounts strictly above MAX_BIGDECIMAL_VALUE fail; an equal amount passes.
        if (amount.compareTo(BigDecimalConstants.MAX_BIGDECIMAL_VALUE) > 0) {
            this.errorMsg
                .add(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_MAX_AMOUNT()));
            return false;
        }
        return true;
    }


    /**
     * Picks the recalculation algorithm by bill type; types not listed are left unchanged.
     */
    private void calByQty(String formId, DynamicObject data) {
        switch (formId) {
            case "im_mdc_ominbill":
            case "im_saloutbill":
            case "im_purinbill":
            case "im_purreceivebill":
                case "im_mdc_omcmplinbill":
                case "im_ospurinbill": {
                TaxAlgorithmForBotp algo = new TaxAlgorithmForBotp(data);
                // With amounts entered, prices are derived from amounts, using the tax-inclusive
                // amount when istax is set; otherwise amounts are derived from quantity and price.
                boolean inputAmount = inputAmount(formId, data);
                if (inputAmount) {
                    if (data.getBoolean("istax")) {
                        algo.reCalByAmountAndTax();
                        break;
                    }
                    algo.reCalByAmount();
                    break;
                }
                algo.reCalFields();
                break;
            }
            // Bills without tax fields use the simple algorithm with its default settings.
            case "im_otherinbill":
            case "im_otheroutbill":
            case "im_productinbill":
            case "im_materialreqoutbill":
            case "im_osmaterialreqoutbill": {
                SimpleAlgorithmForBotp simpleAlgo =
                    new SimpleAlgorithmForBotp(data);
                simpleAlgo.reCalFields();
                break;
            }
            case "im_transdirbill":
            case "im_transinbill":
            case "im_transoutbill": {
                // Transfer bills build the algorithm with the field key "settlescurrency".
                SimpleAlgorithmForBotp transAlgo = new SimpleAlgorithmForBotp(data,
                    "settlescurrency");
                transAlgo.reCalFields();
                break;
            }
            case "im_initbill": {
                // Initial bills use the "currency" field and the init-specific recalculation.
                SimpleAlgorithmForBotp initBillAlgo = new SimpleAlgorithmForBotp(data,
                    "currency");
                initBillAlgo.reCalInitFields();
                break;
            }
            default:
        }
    }

    /**
     * Only the four tax-bearing bill types honour the inputamount flag; all others report false.
     */
    private boolean inputAmount(String formId, DynamicObject data) {
        if ("im_purinbill".equals(formId)
            || "im_purreceivebill".equals(formId)
            || "im_saloutbill".equals(formId)
            || "im_ospurinbill".equals(formId)) {
            return data.getBoolean("inputamount");
        }
        return false;
    }

    /**
     * Collects material, unit and flex-field keys across every bill, then loads them with one
     * query each.
     */
    private void cache2Auxpty(List<DynamicObject> datas) {
        List<String> auxList = null;
        Set<Long> masterIdSet = new HashSet<>();
        Set<String> keySet = new HashSet<>();
        List<Long> materialIds = new ArrayList<>();
        Set<Long> invUnitIds = new HashSet<Long>(16);
        for (DynamicObject data : datas) {
            DynamicObjectCollection enrtyList = data.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : enrtyList) {
                // 收集库存单位和辅计单位id
                DynamicObject materialDym = entry.getDynamicObject("material");
                if (materialDym == null) {
                    continue;
                }
                DynamicObject material = materialDym.getDynamicObject("masterid");
                if (material == null) {
                    continue;
                }
                // Both the inventory unit and the auxiliary unit ids are gathered so the later
                // defaults can be served from unitsMap.
                invUnitIds.add(materialDym.getLong("inventoryunit_id"));
                invUnitIds.add(material.getLong("auxptyunit_id"));
            }
            addMaterialIds(masterIdSet, keySet, materialIds, enrtyList);
        }

        unitlist = AuxQtyAndUnitHelper.getAssistMUListResult(materialIds, "1");
        // cacheUnit also adds every unit in unitlist to invUnitIds before loading.
        unitsMap = cacheUnit(invUnitIds);
        DynamicObject[] auxProperties = BusinessDataServiceHelper.load("bd_auxproperty", "flexfield",
                new QFilter[] { new QFilter("flexfield", "in", keySet) });
        // flexFieldlist holds the flexfields of auxiliary properties whose flexfield matches a key
        // found in any entry's auxpty JSON.
        Arrays.asList(auxProperties).forEach(v -> flexFieldlist.add(v.getString("flexfield")));
        // Value records are loaded only for materials not yet in materialAux and only for enabled
        // rows.
        if(masterIdSet.size() > 0) {
            DynamicObject[] auxptyV = BusinessDataServiceHelper.load("bd_auxptyvalue",
                    "entryentity.auxptyvalueid,material",
                    new QFilter[] { new QFilter("material", "in", masterIdSet),
                            new QFilter("entryentity.isenable", "=", Boolean.TRUE) });
            for (DynamicObject aux : auxptyV) {
                DynamicObjectCollection col = aux.getDynamicObjectCollection("entryentity");
                Long materialId = aux.getLong("material.id");
                List<String> auxListValue = materialAux.get(materialId);
                // Appends to an existing list, so a material with several value records keeps all
                // their ids.
                auxList = auxListValue != null ? auxListValue : new ArrayList<String>();
                for (DynamicObject colEntry : col) {
                    auxList.add(colEntry.getString("auxptyvalueid"));
                }
                materialAux.put(materialId, auxList);
            }
        }
    }

    /**
     * 获取计量单位数据，并缓存
     * @param unitIdSet 计量单位id
     */
    private Map<Object, DynamicObject> cacheUnit(Set<Long> unitIdSet) {
        // With no assist-unit result nothing is loaded, including the inventory and auxiliary
        // units collected by the caller, so later unit lookups return null.
        if (unitlist == null || unitlist.isEmpty()) {
            return new HashMap<Object, DynamicObject>(16);
        }
        for (List<Long> unitIds : unitlist.values()) {
            unitIdSet.addAll(unitIds);
        }
        if (unitIdSet.isEmpty()) {
            return new HashMap<Object, DynamicObject>(16);
        }
        // Loads all unit ids in one cached read.
        return BusinessDataServiceHelper.loadFromCache(unitIdSet.toArray(),
            "bd_measureunits");
    }

    /**
     * @Description 添加物料
     * @param masterIdSet 物料id
     * @param keySet 关键字
     * @param materialIds 物料id
     * @param enrtyList 单据体
     * @return void
     */
    private void addMaterialIds(Set<Long> masterIdSet, Set<String> keySet, List<Long> materialIds,
        DynamicObjectCollection enrtyList) {
        // Adds master ids, flex-field keys and materials that need value lookup for one bill.
        if (enrtyList == null) {
            return;
        }
        for (DynamicObject entry : enrtyList) {
            DynamicObject materialDym = entry.getDynamicObject("material");
            if (materialDym == null) {
                continue;
            }
            long materialId = (long)materialDym.getDynamicObject("masterid").getPkValue();
            // A list with a contains check keeps first-seen order without duplicates.
            if (!materialIds.contains(materialId)) {
                materialIds.add(materialId);
            }
            DynamicObject auxpty = entry.getDynamicObject("auxpty");
            if (auxpty == null) {
                continue;
            }
            // The auxpty value is JSON whose keys are flex fields; all keys go into keySet for the
            // flex-field query.
            Map<String, String> jsonMap =
                SerializationUtils.fromJsonString(auxpty.getString("value"), Map.class);
            keySet.addAll(jsonMap.keySet());
            // Only materials whose value ids are not yet cached are queried.
            if (!materialAux.containsKey(materialId)) {
                masterIdSet.add(materialDym.getLong("masterid.id"));
            }
        }
    }

    /**
     * Resolves unit and base unit, rounds qty to the unit's precision and converts it to baseqty
     * with the material's conversion rate; failures add a message and leave baseqty unset.
     */
    public final void check2UnitAndQty(DynamicObject entry, String formId) {
        Long masterMaterialId = 0L;
        DynamicObject materialDym = entry.getDynamicObject("material");
        if (materialDym == null) {
            return;
        }
        // 处理基本单位，换算率相关字段
        DynamicObject unit = entry.getDynamicObject("unit");
        // A missing unit defaults to the material's inventory unit from unitsMap.
        if (unit == null) {
            Long unitId = materialDym.getLong("inventoryunit_id");
            unit = unitsMap.get(unitId);
            entry.set("unit", unit);
        }
        DynamicObject masterMaterial = materialDym.getDynamicObject("masterid");
        // Entries whose material has no master or whose base unit is not cached stop here with the
        // base-unit message.
        DynamicObject baseUnit = null;
        if (masterMaterial != null) {
            masterMaterialId = (Long)masterMaterial.getPkValue();
            baseUnit = unitsMap.get(masterMaterial.getLong("baseunit_id"));
        }
        // 设置main字段，主数据和基本数量换算计算需要
        entry.set("materialmasterid", masterMaterial);
        if (baseUnit == null) {
            this.errorMsg.add(CommonUtils.getCodeErrorMessage(
                new InvBillErrorCode().getERROR_MATERIAL_BASEUNIT()));
            return;
        }
        entry.set("baseunit", baseUnit);
        // The entry's unit must be set and be one of the material's assist units returned by
        // AuxQtyAndUnitHelper. Otherwise the material-unit error is recorded and no quantities are
        // converted.
        List<Long> unitIds = unitlist.get(masterMaterialId);
        if (unitIds != null && unit != null && unitIds.contains(unit.getLong("id"))) {

            int precision = unit.getInt("precision");
            int basePrecision = baseUnit.getInt("precision");
            String precisionaccountStr = unit.getString("precisionaccount");
            String basePrecisionaccountStr = baseUnit.getString("precisionaccount");

            // Rounding defaults to half-up when a unit has no precisionaccount; the stored text is
            // parsed as a rounding-mode number.
            int precisionaccount = BigDecimal.ROUND_HALF_UP;
            int basePrecisionaccount = BigDecimal.ROUND_HALF_UP;
            if (!StringUtils.isEmpty(precisionaccountStr)) {
                precisionaccount = Integer.parseInt(precisionaccountStr);
            }
            if (!StringUtils.isEmpty(basePrecisionaccountStr)) {
                basePrecisionaccount = Integer.parseInt(basePrecisionaccountStr);
            }
            BigDecimal qty = entry.getBigDecimal("qty");
            qty = qty.setScale(precision, precisionaccount);
            entry.set("qty", qty);

            // 处理审核数量
            if ("im_transapply".equals(formId)
                || "im_materialreqbill".equals(formId)) {
                BigDecimal auditQty = entry.getBigDecimal("auditqty");
                if (auditQty != null && auditQty.compareTo(BigDecimal.ZERO) != 0
                    && auditQty.compareTo(qty) < 0) {
                    auditQty = auditQty.setScale(precision, precisionaccount);
                    entry.set("auditqty", auditQty);
                    qty = auditQty;
                } else {
                    entry.set("auditqty", qty);
                }
            }

            // One conversion per material, unit and base unit combination.
            String key = masterMaterial.getPkValue() + "_" + unit.getPkValue() + "_" + baseUnit.getPkValue();

            if (!unitRateConv.containsKey(key)) {
                // 查询单位间的换算关系
                DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long) masterMaterial.getPkValue(),
                        (Long) unit.getPkValue(), (Long) baseUnit.getPkValue());
                // A zero numerator is treated as no conversion and is not cached.
                if (muConv != null && muConv.getInt("numerator") != 0) {
                    unitRateConv.put(key, Collections.singletonMap(muConv.getInt("numerator"), muConv.getInt("denominator")));
                }
            }
            Map<Integer, Integer> rateMap = unitRateConv.get(key);
            if (rateMap == null) {
                this.errorMsg.add(ResManager.loadKDString(
                        "请检查或维护计量单位的换算率。", "BillTplImportHandle_2", "scmc-im-opplugin"));
                return;
            }
            // The map holds exactly one pair, so its first entry is the rate.
            Map.Entry<Integer, Integer> rateEntry = rateMap.entrySet().iterator().next();
            // baseqty = qty × numerator ÷ denominator at the base unit's precision. Example: qty
            // 3, rate 12/1, precision 0 gives 36; qty 5, rate 1/1000, precision 3 gives 0.005.
            BigDecimal baseQty = qty.multiply(new BigDecimal(rateEntry.getKey()))
                    .divide(new BigDecimal(rateEntry.getValue()), basePrecision,
                            PrecisionAccountEnum.getEnumByVal(basePrecisionaccount));

            entry.set("baseqty", baseQty);
            // 设置年份数量
            updateYearQty(entry,
                    Collections.singletonMap(new BigDecimal(rateEntry.getKey()), new BigDecimal(rateEntry.getValue())),
                    "baseqty");

            // Only production and purchase inbound derive the second-unit quantity here.
            if ("im_productinbill".equals(formId)
                    || "im_purinbill".equals(formId)) {
                updateQtyUnit2nd(entry);
            }
        } else {
            // Raised when the unit is missing or not in the material's allowed list.
            this.errorMsg.add(String.format(ResManager.loadKDString(
                "物料“%1$s %2$s”的计量单位不存在。", "IM-E-448520", "scmc-im-opplugin",
                new Object[0]), materialDym.getString("masterid.number"),
                materialDym.getString("masterid.name")));
        }
    }

    /**
     * 更新计量单位2
     *
     * @param entryObj
     */
    private void updateQtyUnit2nd(DynamicObject entryObj) {
        // Derives qtyunit2nd as baseqty divided by the second-unit rate, rounded to the second
        // unit's precision.
        DynamicObject materialInvInfo = entryObj.getDynamicObject("material");
        if (materialInvInfo == null) {
            return; // 物料为空，不处理辅计单位和辅计单位数量
        }
        // material主数据
        DynamicObject material = materialInvInfo.getDynamicObject("masterid");
        if (material == null) {
            return; // 物料主数据为空
        }
        // 主数据的辅计单位为空，不处理辅计单位和辅计单位数量
        DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");
        if (auxptyUnit == null) {
            return;
        }
        // 主数据的辅计单位换算方向
        String unitConvertDir = material.getString("unitconvertdir");
        // The material's conversion direction decides whether the second quantity is recalculated.
        boolean isUnitToU2nd = UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir);
        boolean isUnitAndU2nd = UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir);
        // 物料基本单位不空,才可以算辅计数量
        DynamicObject baseUnit = material.getDynamicObject("baseunit");
        // 基本数量
        BigDecimal baseQty = entryObj.getBigDecimal("baseqty");
        // 计算辅计单位数量 qtyUnit2nd = baseQty / 换算率
        // 辅计单位
        DynamicObject billUnit2nd = entryObj.getDynamicObject("unit2nd");
        if (billUnit2nd == null) {
            // A missing second unit defaults to the material's auxiliary unit from unitsMap.
            billUnit2nd = unitsMap.get(material.getLong("auxptyunit_id"));
            // 设置辅计单位
            entryObj.set("unit2nd", billUnit2nd);
        }
        // 辅计单位数量
        BigDecimal qtyUnit2nd = entryObj.getBigDecimal("qtyunit2nd");
        if (baseUnit == null || billUnit2nd == null) {
            return;
        }
        // 辅计单位数量是否为0
        boolean qtyUnit2ndIsZero = BigDecimal.ZERO.compareTo(qtyUnit2nd) == 0;
        // Continues only when the direction is UINV_U2ND and qtyunit2nd is zero, or the direction
        // is UINVANDU2ND, and baseqty is non-zero.
        if (!((isUnitToU2nd && qtyUnit2ndIsZero) || (isUnitAndU2nd)) || (baseQty == null || baseQty.compareTo(BigDecimal.ZERO) == 0)) {
            return;
        }
        // 物料换算率
        BigDecimal unit2ndRate = getUnitRateConv((Long)material.getPkValue(),
                (Long)billUnit2nd.getPkValue(), (Long)baseUnit.getPkValue(), rateCache);

        // A missing or zero rate leaves qtyunit2nd as it is.
        if (unit2ndRate == null || BigDecimal.ZERO.compareTo(unit2ndRate) == 0) {
            return;
        }

        // 高精度
        unit2ndRate = unit2ndRate.setScale(10);
        BigDecimal qtyUnit2ndResult = baseQty.divide(unit2ndRate,
                billUnit2nd.getInt("precision"), PrecisionAccountEnum
                        .getEnumByVal(billUnit2nd.getInt("precisionaccount")));

        entryObj.set("qtyunit2nd", qtyUnit2ndResult);
    }

    /**
     * Returns zero when any id is null; looked-up rates, zero included, are cached as strings.
     */
    private static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId,
        Map<String, String> cacheMap) {
        if (materialId == null || srcUnitId == null || desUnitId == null) {
            return BigDecimal.ZERO;
        }

        StringBuilder cacheKeySb = new StringBuilder("unitRateCache_").append("_")
            .append(materialId).append("_").append(srcUnitId).append("_").append(desUnitId);
        String cacheKey = cacheKeySb.toString();
        String cachedRate = cacheMap.get(cacheKey);
        if (StringUtils.isNotBlank(cachedRate)) {
            return new BigDecimal(cachedRate);
        }
        BigDecimal unitRate =
            BillQtyAndUnitHelper.getUnitRateConv(materialId, srcUnitId, desUnitId);
        unitRate = unitRate == null ? BigDecimal.ZERO : unitRate;
        cacheMap.put(cacheKey, unitRate.toString());
        return unitRate;
    }

    @SdkDeprecated
    public List<String> getErrorMsg() {
        // A copy, so callers cannot change the handle's own list.
        return new ArrayList<String>(this.errorMsg);
    }

    /**
     * 更新年份数量
     *
     * @param entry
     * @param rateMap currQty ：baseqty ---》 rateMap.key ：rateMap.value
     * @param key
     */
    public void updateYearQty(final DynamicObject entry, final Map<BigDecimal, BigDecimal> rateMap,
        final String key) {}

    /**
     * When the material's auxiliary unit is cached it replaces any imported unit2nd; otherwise the
     * second unit is cleared and qtyunit2nd set to zero.
     */
    public final void checkByUnit2nd(final DynamicObject entry) {
        final DynamicObject materialInvInfo = entry.getDynamicObject("material");
        if (materialInvInfo == null) {
            return;
        }
        final DynamicObject material = materialInvInfo.getDynamicObject("masterid");
        if (material == null) {
            return;
        }
        DynamicObject auxptyUnit =
            unitsMap.get(material.getLong("auxptyunit_id"));
        final Boolean isUseUnit2nd = auxptyUnit != null;
        if (isUseUnit2nd) {
            entry.set("unit2nd", auxptyUnit);
            this.update2Rate(entry, material);
        } else {
            entry.set("qtyunit2nd", BigDecimal.ZERO);
            entry.set("unit2nd", null);
            this.updateYearQty(entry, null, "unit2nd");
        }
    }

    /**
     * Needs the baseunit set by check2UnitAndQty; without it nothing happens. The base-to-second
     * quantity pair is passed to updateYearQty.
     */
    public void update2Rate(final DynamicObject entry, final DynamicObject materialDym) {
        final DynamicObject baseunit =
            entry.getDynamicObject("baseunit");
        final BigDecimal baseQty = entry.getBigDecimal("baseqty");
        if (baseunit == null) {
            return;
        }
        final DynamicObject unit2nd = entry.getDynamicObject("unit2nd");
        if (unit2nd != null) {
            final BigDecimal qtyunit2nd = entry.getBigDecimal("qtyunit2nd");
            BigDecimal conv = Constants.ZERO;
            if (qtyunit2nd != null && qtyunit2nd.compareTo(BigDecimal.ZERO) != 0) {
                conv = baseQty.divide(qtyunit2nd, 10, BigDecimal.ROUND_HALF_UP);
            }
            if (conv.compareTo(Constants.ZERO) == 0) {
                conv = null;
            }
            this.updateYearQty(entry, Collections.singletonMap(baseQty, qtyunit2nd), "unit2nd");
        } else {
            this.updateYearQty(entry, null, "unit2nd");
        }
    }


    /**
     * Keeps only auxiliary values that are enabled for the entry's material, plus any known
     * flex-field keys, and writes the result back as JSON.
     */
    public final void check4auxpty(final DynamicObject entry) {
        final DynamicObject materialDym = entry.getDynamicObject("material");
        final DynamicObject auxpty = entry.getDynamicObject("auxpty");
        if (materialDym == null || auxpty == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        final Map<String, Object> jsonMap = SerializationUtils.fromJsonString(auxpty.getString("value"),Map.class);
        final Map<String, Object> auxResult = new HashMap<>();
        final Long masterId = materialDym.getLong("masterid.id");
        final String masterNum = materialDym.getString("masterid.number");
        List<String> auxList = materialAux.get(masterId);
        auxList = (auxList == null ? new ArrayList<>() : auxList);
        // A material without auxiliary properties enabled gets a message and its auxpty is left
        // unchanged.
        if (!materialDym.getBoolean("masterid.isuseauxpty")) {
            errorMsg.add(IMStringUtils.append(
                    ResManager.loadKDString("物料", "BillTplImportHandle_0",
                            "scmc-im-opplugin"),
                    masterNum,
                    ResManager.loadKDString("未启用辅助属性,请检查。",
                            "BillTplImportHandle_3", "scmc-im-opplugin")));
            return;
        }

        // A key survives when its value, compared as text, is one of the material's enabled value
        // ids.
        for (Map.Entry<String, Object> next : jsonMap.entrySet()) {
            String auxId = next.getValue().toString();
            for (String aux : auxList) {
                if (aux.equals(auxId)) {
                    auxResult.put(next.getKey(), next.getValue());
                }
            }
        }
        // 字段辅助属性添加上
        Set<Map.Entry<String, Object>> josnEntrys = jsonMap.entrySet();
        for (Map.Entry<String, Object> josnEntry : josnEntrys) {
            String flexField = josnEntry.getKey();
            // auxpty is rewritten only when some key is a known flex field, and then every such
            // key is added. When no key matches, the imported value stays unchanged.
            if (flexFieldlist.contains(flexField)) {
                auxResult.put(flexField, josnEntry.getValue());
                final String result = SerializationUtils.toJsonString(auxResult);
                auxpty.set("value", result);
            }
        }
    }

    /**
     * Clears lotnumber when the material is not lot-enabled; lot-enabled materials keep the
     * imported lot number.
     */
    public void check4Lot(final DynamicObject entry) {
        final DynamicObject materialInvInfo = entry.getDynamicObject("material");
        if (materialInvInfo == null) {
            return; // 物料未填写，直接跳过
        }
        if (!materialInvInfo.getBoolean("enablelot")) {
            entry.set("lotnumber", "");
        }
    }
}
