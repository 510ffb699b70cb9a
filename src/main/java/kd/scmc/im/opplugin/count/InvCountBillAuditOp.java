/*
 * Audit service plug-in for inventory count bills (im_invcountbill). Inside the operation
 * transaction it pushes each count bill down to other-out and other-in bills, records SN relations
 * for SN-counted bills, and then links the generated in-bill rows to matching out-bill rows. After
 * the transaction it marks count schemes complete. beginOperationTransaction drives the per-bill
 * work in a fixed order: push, build SN relations from the links just created, collect the bill
 * id, and finally run groupOtherInAndOut over all collected ids. Push failures are gathered as
 * text and turned into a KDBizException that rolls back. The instance caches unit conversion rates
 * in unitRateConv and holds the lot-excluded dimension lists in dimensionExLotMap, both read by
 * the helpers below.
 */
package kd.scmc.im.opplugin.count;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.consts.InvCountSchemeConst;

/**
 * 库存盘点单审核服务插件
 */
public class InvCountBillAuditOp extends AbstractOperationServicePlugIn {

    /**
     * 算法key
     */
    private static final String algoKey = InvCountBillAuditOp.class.getName();

    /**
     * 日志
     */
    private static final Log log = LogFactory.getLog(InvCountBillAuditOp.class);

    /**
     * 物料库存类型 VMI库存
     */
    public static final String INVTYPE_VMI = "113";

    /**
     * 记录所有单据需要排除批号维度的维度
     */
    private Map<String, List<String>> dimensionExLotMap = InvCountSchemeConst.getDymaccModelDimensionExcludeLotNum();

    /**
     * 物料单位换算率，避免每次都去查询
     */
    private Map<String, Map<Integer, Integer>> unitRateConv = new HashMap<>();

    /**
     * Adds the header, entry and SN sub-entry fields that the push checks, SN relation building
     * and scheme status update read, so they are loaded into the data packages handed to this
     * plug-in.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        final List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("schemenumber");
        fieldKeys.add("gainqty");
        fieldKeys.add("lossqty");
        fieldKeys.add("basegainqty");
        fieldKeys.add("baselossqty");
        fieldKeys.add("gainqty2nd");
        fieldKeys.add("lossqty2nd");
        fieldKeys.add("invtype");
        fieldKeys.add("nogenotherinout");
        fieldKeys.add("countsn");
        fieldKeys.add("unit");
        fieldKeys.add("unit2nd");
        fieldKeys.add("baseunit");
        fieldKeys.add("material");
        fieldKeys.add("serialgainqty");
        fieldKeys.add("seriallossqty");
        fieldKeys.add("snlossbaseqty");
        fieldKeys.add("sngassbaseqty");
        fieldKeys.add("countstatus");
        fieldKeys.add("sn");
    }

    /**
     * 操作事务开始前完成：
     * <ol>
     * <li>推送生成其他出库单、其他入库单。</li>
     * <li>如果盘点方式为按SN码盘点，则构建其他出入库和盘点SN单关系。</li>
     * </ol>
     * 
     * @param e 操作事件参数
     */
    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        final DynamicObject[] objs = e.getDataEntities();
        // Returns without doing anything when the operation carries no bills.
        if (objs == null || objs.length == 0) {
            return;
        }
        // 用于跟踪其他出入库单
        final Set<Long> billIds = new HashSet<>(objs.length);
        for (DynamicObject obj : objs) {
            // 不生成其他出入库单，跳过即可
            boolean noGenOtherInOut = obj.getBoolean("nogenotherinout");
            // Bills flagged nogenotherinout generate nothing and are left out of billIds, so
            // groupOtherInAndOut never sees their downstream bills.
            if (noGenOtherInOut) {
                continue;
            }
            // 盘点单上的盘点方式
            boolean isSnCount = obj.getBoolean("countsn");
            // 推式生成其他出入库单
            this.pushOtherInAndOtherOut(obj);
            // SN relations are built after the push because createBillSnRelation reads the
            // downstream link rows that the push has just created; an entry with no linked row
            // gets no relation.
            if (isSnCount) {
                // 构建单据SN关系
                this.createBillSnRelation(obj);
            }
            // The id is recorded only after the push returned normally; pushOtherInAndOtherOut
            // throws on failure, which ends the loop. groupOtherInAndOut is still called when
            // billIds is empty.
            billIds.add(obj.getLong("id"));
        }
        // 处理即时库存余额表排除批次维度时，出入库单之间的勾稽关系
        this.groupOtherInAndOut(billIds);
    }

    /**
     * 操作事务完成后，更新盘点方案的完结状态：<br>
     * 方案下除本次审核的单据外，其他盘点单状态都为C:已审核时，将完结状态为A的方案改为B。
     * 
     * @param e
     */
    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        final DynamicObject[] objs = e.getDataEntities();
        if (objs == null || objs.length == 0) {
            return;
        }
        // The scheme update runs once for the whole batch, so bills of the same scheme audited
        // together count as audited for one another.
        setInvCountSchemeStatus(objs);
    }

    /**
     * 构建其他出入库单与盘点SN之间的关系
     * @param obj
     */
    private void createBillSnRelation(final DynamicObject obj) {
        final DynamicObjectCollection entrys = obj.getDynamicObjectCollection("billentry");
        List<Long> entryIds = entrys.stream().map(entry -> entry.getLong("id")).collect(Collectors.toList());
        // A bill with no entries yields no ids, so nothing is looked up and no relation is saved.
        if (entryIds == null || entryIds.isEmpty()) {
            return;
        }
        // 记录盘点单分录对应的其他出入库单的分录ID
        final Map<Long, Long> otherInEntryIdMap = new HashMap<>(16), otherOutEntryIdMap = new HashMap<>(16);
        // 用于记录其他出入库单分录对应的单据ID
        final Map<Long, Long> entryIdToBillIdMap = new HashMap<>(16);
        // The table definitions supply the table ids that tell whether a downstream row belongs to
        // an other-in bill or to an other-out bill.
        TableDefine otherInTableDefine = EntityMetadataCache.loadTableDefine("im_otherinbill", "billentry");
        TableDefine otherOutTableDefine = EntityMetadataCache.loadTableDefine("im_otheroutbill", "billentry");
        // 查询盘点单分录的下游关联行
        List<BFRowLinkDownNode> linkDownNodes = BFTrackerServiceHelper.loadLinkDownNodes("im_invcountbill", "billentry",
            new Long[]{obj.getLong("id")}, entryIds.toArray(new Long[entryIds.size()]), OperateOption.create());
        // Each node is one count-bill entry, and its target nodes are the downstream rows made
        // from it. When one entry has several target rows in the same table, put keeps the last
        // one, so each entry is related to at most one in-row and one out-row.
        for (BFRowLinkDownNode linkDownNode : linkDownNodes) {
            Map<BFRowId, BFRowLinkDownNode> tNodes = linkDownNode.getTNodes();
            if (tNodes == null || tNodes.isEmpty()) {
                continue;
            }
            Long entryId = linkDownNode.getRowId().getEntryId();
            for (BFRowLinkDownNode tNode : tNodes.values()) {
                BFRowId rowId = tNode.getRowId();
                Long tarEntryId = rowId.getEntryId();
                if (otherInTableDefine.getTableId().equals(rowId.getTableId())) {
                    otherInEntryIdMap.put(entryId, tarEntryId);
                } else if (otherOutTableDefine.getTableId().equals(rowId.getTableId())) {
                    otherOutEntryIdMap.put(entryId, tarEntryId);
                }
                // In-rows and out-rows share this map, keyed by target entry id, so the bill id of
                // either kind can be found from its entry id.
                entryIdToBillIdMap.put(tarEntryId, rowId.getBillId());
            }
        }
        List<DynamicObject> snRelationObjs = new ArrayList<>(16);
        DynamicObject org = obj.getDynamicObject("org");
        // 构建单据和盘点SN之间的关系
        for (DynamicObject entry : entrys) {
            Object entryId = entry.getPkValue();
            BigDecimal snGainQty = entry.getBigDecimal("serialgainqty");
            BigDecimal snLossQty = entry.getBigDecimal("seriallossqty");

            DynamicObject inSnRelation =
                this.createSnRelationObj(entry, otherInEntryIdMap.get(entryId), snGainQty, entryIdToBillIdMap, org,
                    "im_otherinbill");
            if (inSnRelation != null) {
                snRelationObjs.add(inSnRelation);
            }
            DynamicObject outSnRelation =
                this.createSnRelationObj(entry, otherOutEntryIdMap.get(entryId), snLossQty, entryIdToBillIdMap, org,
                    "im_otheroutbill");
            if (outSnRelation != null) {
                snRelationObjs.add(outSnRelation);
            }
        }
        // All relations of the bill are saved in a single save operation on sbs_billsnrelation,
        // and the result of that save is not inspected here.
        if (!snRelationObjs.isEmpty()) {
            SaveServiceHelper.saveOperate("sbs_billsnrelation", snRelationObjs.toArray(new DynamicObject[snRelationObjs.size()]),
                OperateOption.create());
        }
    }

    /**
     * 生成单据SN关系对象
     * 
     * @param entry
     * @param tarEntryId
     * @param snQty
     * @param entryIdToBillIdMap
     * @param org
     * @param formId
     * @return
     */
    private DynamicObject createSnRelationObj(final DynamicObject entry, final Long tarEntryId, final BigDecimal snQty,
        final Map<Long, Long> entryIdToBillIdMap, final DynamicObject org, final String formId) {
        // Returns null when the entry has no downstream row of this form or when that row's bill
        // id was not recorded, so the caller adds only relations that were built.
        if (tarEntryId == null) {
            return null;
        }
        Long tarBillId = entryIdToBillIdMap.get(tarEntryId);
        if (tarBillId == null) {
            return null;
        }
        DynamicObject snRelation = BusinessDataServiceHelper.newDynamicObject("sbs_billsnrelation");
        // The source and target fields both point at the same downstream bill and entry; srcinvflu
        // is fixed to "1".
        snRelation.set("srcbillid", tarBillId);
        snRelation.set("billid", tarBillId);
        snRelation.set("srcentrykey", "billentry");
        snRelation.set("entrykey", "billentry");
        snRelation.set("srcentryid", tarEntryId);
        snRelation.set("entryid", tarEntryId);
        snRelation.set("srcinvflu", "1");
        snRelation.set("material", entry.get("material"));
        snRelation.set("unit", entry.get("baseunit"));
        snRelation.set("srcbilltype", formId);
        snRelation.set("billtype", formId);
        // The quantity is stored against the entry's base unit; getCountQtyMap also treats the SN
        // quantities as base quantities.
        snRelation.set("qty", snQty);

        DynamicObjectCollection snEntrys = snRelation.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");
        // SN sub-rows are filtered by count status. Rows with status "1" go to the other-in
        // relation, rows with status "2" go to the other-out relation, and rows with any other
        // status go to neither.
        for (DynamicObject subEntry : subEntrys) {
            String countStatus = subEntry.getString("countstatus");
            boolean isAddSn = ("im_otherinbill".equals(formId) && "1".equals(countStatus))
                || ("im_otheroutbill".equals(formId) && "2".equals(countStatus));
            if (isAddSn) {
                DynamicObject snEntry = snEntrys.addNew();
                snEntry.set("snnumber", subEntry.get("sn"));
                snEntry.set("invorg", org);
            }
        }
        // Null is returned only when the entry has no SN sub-rows at all. An entry whose sub-rows
        // all carry a non-matching status still returns a relation, with an empty SN list.
        if (subEntrys.isEmpty()) {
            return null;
        }
        return snRelation;
    }

    /**
     * 处理盘点单上盘亏盘盈数量字段数值
     * 
     * @param obj
     * @param countQtyMap
     */
    private void handleInvCountQty(final DynamicObject obj, Map<Long, BigDecimal[]> countQtyMap) {
        final DynamicObjectCollection billEntrys = obj.getDynamicObjectCollection("billentry");
        for (DynamicObject billEntry : billEntrys) {
            // Writes the six saved quantities back onto the matching entries. Array positions 0 to
            // 5 hold loss qty, base loss, second loss, gain qty, base gain and second gain, in the
            // order getCountQtyMap builds them. Entries that have no array are left unchanged.
            BigDecimal[] countQtys = countQtyMap.get(billEntry.getPkValue());
            if (countQtys == null) {
                continue;
            }
            // 盘亏数量
            billEntry.set("lossqty", countQtys[0]);
            // 盘亏基本数量
            billEntry.set("baselossqty", countQtys[1]);
            // 盘亏辅助数量
            billEntry.set("lossqty2nd", countQtys[2]);
            // 盘盈数量
            billEntry.set("gainqty", countQtys[3]);
            // 盘盈基本数量
            billEntry.set("basegainqty", countQtys[4]);
            // 盘盈辅助数量
            billEntry.set("gainqty2nd", countQtys[5]);
        }
    }

    /**
     * 获取盘点数量
     * 
     * @param obj
     * @return
     */
    private Map<Long, BigDecimal[]> getCountQtyMap(final DynamicObject obj) {
        Map<Long, BigDecimal[]> countQtyMap = new HashMap<>(16);
        final DynamicObjectCollection billEntrys = obj.getDynamicObjectCollection("billentry");
        for (DynamicObject billEntry : billEntrys) {
            BigDecimal snLossQty = billEntry.getBigDecimal("seriallossqty");
            BigDecimal snGainQty = billEntry.getBigDecimal("serialgainqty");
            BigDecimal lossQty = billEntry.getBigDecimal("lossqty");
            BigDecimal lossBaseQty = billEntry.getBigDecimal("baselossqty");
            BigDecimal lossQty2nd = billEntry.getBigDecimal("lossqty2nd");
            BigDecimal gainQty = billEntry.getBigDecimal("gainqty");
            BigDecimal gainBaseQty = billEntry.getBigDecimal("basegainqty");
            BigDecimal gainQty2nd = billEntry.getBigDecimal("gainqty2nd");
            // The array captures the entry's values before they are overwritten below. The
            // returned map therefore holds the original quantities, while the entry itself
            // receives the SN-derived ones.
            BigDecimal[] countQtys = {lossQty, lossBaseQty, lossQty2nd, gainQty, gainBaseQty, gainQty2nd};
            countQtyMap.put((Long)billEntry.getPkValue(), countQtys);

            // 物料单位精度
            int precision = 10, precision2nd = 10;
            DynamicObject unit = billEntry.getDynamicObject("unit");
            DynamicObject material = billEntry.getDynamicObject("material.masterid");
            // Without a material or unit, the entry keeps its original quantities; those values
            // are still recorded in the map.
            if (material == null || unit == null) {
                continue;
            }
            DynamicObject baseUnit = material.getDynamicObject("baseunit");
            precision = unit.getInt("precision");
            // 物料-单位-基本单位的唯一组合
            String key = material.getPkValue() + "_" + unit.getPkValue() + "_" + baseUnit.getPkValue();
            if (!unitRateConv.containsKey(key)) {
                DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long)material.getPkValue(), (Long)unit.getPkValue(),
                    (Long)baseUnit.getPkValue());
                // A missing conversion or a zero numerator is not cached, which keeps zero out of
                // the divisor below. Such keys are queried again for each later entry that uses
                // them.
                if (muConv != null && muConv.getInt("numerator") != 0) {
                    unitRateConv.put(key,
                        Collections.singletonMap(muConv.getInt("numerator"), muConv.getInt("denominator")));
                }
            }
            Map<Integer, Integer> rateMap = unitRateConv.get(key);
            // With no usable rate, the entry is logged and left with its original quantities.
            if (rateMap == null) {
                log.info("请检查或维护计量单位的换算率:" + material.getString("number"));
                continue;
            }
            // 获取 换算率
            Map.Entry<Integer, Integer> rateEntry = rateMap.entrySet().iterator().next();
            // 根据SN码盘点基本单位盘点数量，反算的计量单位盘点数量
            BigDecimal newLossQty = snLossQty.multiply(new BigDecimal(rateEntry.getValue().intValue())
                .divide(new BigDecimal(rateEntry.getKey().intValue()), precision, RoundingMode.HALF_UP));
            // Both quantities are computed as snQty × (denominator ÷ numerator), with the ratio
            // rounded half-up to the unit precision before the multiplication. For example,
            // numerator 2, denominator 1 and precision 2 give a ratio of 0.50, so an SN loss of 6
            // becomes 3.00.
            BigDecimal newGainQty = snGainQty.multiply(new BigDecimal(rateEntry.getValue().intValue())
                .divide(new BigDecimal(rateEntry.getKey().intValue()), precision, RoundingMode.HALF_UP));
            // 赋值给盘亏、盘盈数量
            billEntry.set("lossqty", newLossQty);
            // The second quantities scale the old second quantity by SN ÷ old base quantity. For
            // example, base loss 4, second loss 2 and SN loss 6 give 6 × 2 ÷ 4 = 3, at scale 10.
            billEntry.set("gainqty", newGainQty);
            // 如果基础单位的盘点数量不为0的时候，才能进行副单位数量的换算
            if (BigDecimal.ZERO.compareTo(lossBaseQty) != 0) {
                // 根据SN码盘点基本单位盘点数量，反算的辅计量单位盘点数量
                billEntry.set("lossqty2nd",
                    snLossQty.multiply(lossQty2nd).divide(lossBaseQty, precision2nd, RoundingMode.HALF_UP));
            }
            // 如果基础单位的盘点数量不为0的时候，才能进行副单位数量的换算
            if (BigDecimal.ZERO.compareTo(gainBaseQty) != 0) {
                // 根据SN码盘点基本单位盘点数量，反算的辅计量单位盘点数量
                billEntry.set("gainqty2nd",
                    snGainQty.multiply(gainQty2nd).divide(gainBaseQty, precision2nd, RoundingMode.HALF_UP));
            }
            // 赋值盘亏、盘盈基本数量
            billEntry.set("baselossqty", snLossQty);
            billEntry.set("basegainqty", snGainQty);
        }
        return countQtyMap;
    }

    /**
     * <h2>处理勾稽关系</h2>
     * <p>
     * 按排除批号后的维度（以及源单单号）组成的字符串匹配其他出库单分录与其他入库单分录，
     * 把匹配到的其他出库单分录ID写入其他入库单分录的源单分录ID字段。
     * </p>
     * 
     * @param billIds 盘点单单据ID
     */
    private void groupOtherInAndOut(Set<Long> billIds) {
        // The dimension lists come from dimensionExLotMap, filled when the plug-in is created. If
        // the list for either form is missing, linking stops after a log line.
        List<String> otherOutDimension = this.dimensionExLotMap.get("im_otheroutbill");
        List<String> otherInDimension = this.dimensionExLotMap.get("im_otherinbill");
        if (otherInDimension == null || otherOutDimension == null) {
            log.info("即时库存余额表或其他出入库单的即时库存余额更新规则被禁用");
            return;
        }
        MainEntityType otherOutEntityType = MetadataServiceHelper.getDataEntityType("im_otheroutbill");
        MainEntityType otherInEntityType = MetadataServiceHelper.getDataEntityType("im_otherinbill");
        // 查找盘点单，向下游查找到的两种单据ID集
        Map<String, HashSet<Long>> targetBills =
            BFTrackerServiceHelper.findTargetBills("im_invcountbill", billIds.toArray(new Long[] {}));
        // 其他出入库单ID
        HashSet<Long> otherOutBillIds = targetBills.get("im_otheroutbill");
        // findTargetBills is called with all collected count bill ids at once. When either form
        // has no downstream bills, linking is skipped.
        HashSet<Long> otherInBillIds = targetBills.get("im_otherinbill");
        // 其他出库单或其他入库单未生成时直接返回
        if (otherOutBillIds == null || otherInBillIds == null) {
            return;
        }
        DynamicObject[] otherOutBills = BusinessDataServiceHelper.load(otherOutBillIds.toArray(), otherOutEntityType);
        // 维度字符串 -> 其他出库单分录ID
        Map<String, Object> fieldValueMap = new HashMap<>(16);
        // 组装数据
        for (DynamicObject otherOutBill : otherOutBills) {
            DynamicObjectCollection entrys = otherOutBill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entrys) {
                // 根据其他出库单排除批号维度组成的字段集合
                String dimensionStr = this.getDimensionStr(entry, otherOutDimension);
                // Rows with the same dimension string overwrite earlier ones, so each key maps to
                // the last out-row read.
                fieldValueMap.put(dimensionStr, entry.getPkValue());
            }
        }
        // With no out-rows there is nothing to link, and the in-bills are not loaded.
        if (fieldValueMap.isEmpty()) {
            return;
        }
        DynamicObject[] otherInBills = BusinessDataServiceHelper.load(otherInBillIds.toArray(), otherInEntityType);
        // 设置数据
        for (DynamicObject otherInBill : otherInBills) {
            DynamicObjectCollection entrys = otherInBill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entrys) {
                // 根据其他入库单排除批号维度组成的字段集合
                String dimensionStr = this.getDimensionStr(entry, otherInDimension);
                Object otherOutEntryId = fieldValueMap.get(dimensionStr);
                // An in-row with no matching key gets srcbillentryid set to null, replacing any
                // earlier value.
                entry.set("srcbillentryid", otherOutEntryId);
            }
        }
        // Only the loaded in-bills are written back; the out-bills are only read.
        SaveServiceHelper.update(otherInBills);
    }

    /**
     * 根据维度组成字段集合返回一个有序的字符串
     * 
     * @param entry BOTP下游单据分录
     * @param dimenFields 维度组成的字段集合
     * @return 一个有序的字符串
     */
    private String getDimensionStr(DynamicObject entry, List<String> dimenFields) {
        StringBuilder fieldValueStr = new StringBuilder();
        String srcBillNumber = entry.getString("srcbillnumber");
        // When present, the source bill number leads the key, so rows with different srcbillnumber
        // values never match even when their dimensions are equal.
        if (StringUtils.isNotBlank(srcBillNumber)) {
            fieldValueStr.append(srcBillNumber);
            fieldValueStr.append(",");
        }
        for (String field : dimenFields) {
            Object dimensionValue = this.getDimensionValue(entry, field);
            // Blank values add nothing to the key, and each appended value is followed by a comma.
            if (StringUtils.isNotBlank(dimensionValue)) {
                fieldValueStr.append(dimensionValue);
                fieldValueStr.append(",");
            }
        }
        // The final comma is cut off, so srcbillnumber "PD01" with values 5 and "W1" gives
        // "PD01,5,W1". When nothing was appended, lastIndexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        return fieldValueStr.substring(0, fieldValueStr.lastIndexOf(","));
    }

    /**
     * Every scheme number of the audited bills starts as a candidate and is dropped once a bill of
     * that scheme outside this batch has a status other than C. The remaining candidates whose
     * completestatus is A are set to B and saved.
     */
    private void setInvCountSchemeStatus(final DynamicObject[] objs) {

        final Set<String> schemeNumberSet = new HashSet<>(objs.length);
        final Set<Long> currentAuditBill = new HashSet<>(objs.length);
        for (DynamicObject obj : objs) {
            // 收集单据ID，判断当前单据是否在待审核集合里面
            currentAuditBill.add(obj.getLong("id"));
            // 收集盘点方案编号
            schemeNumberSet.add(obj.getString("schemenumber"));
        }

        // 构建过滤条件
        final QFilter filter = new QFilter("schemenumber", "in", schemeNumberSet);
        // 查询出符合过滤条件的集合
        try (DataSet invCountBillDataSet = QueryServiceHelper.queryDataSet(algoKey, "im_invcountbill",
            "id,schemenumber,billstatus", filter.toArray(), null)) {
            // 存在其他单据状态不为 C:已审核的时候 就不允许更改该方案的完结状态
            while (invCountBillDataSet.hasNext()) {
                Row resultRow = invCountBillDataSet.next();
                Long billId = resultRow.getLong("id");
                String billStatus = resultRow.getString("billstatus");
                String schemeNumber = resultRow.getString("schemenumber");
                if (!currentAuditBill.contains(billId) && schemeNumberSet.contains(schemeNumber)
                    && !"C".equals(billStatus)) {
                    // Removing a scheme once is enough, because later rows of the same scheme then
                    // fail the contains test.
                    schemeNumberSet.remove(schemeNumber);
                }
            }
        }

        // schemeNumberSet中剩余的方案，都将完结状态设置为B
        if (!schemeNumberSet.isEmpty()) {
            // Schemes are matched on billno using the count bills' schemenumber values. Schemes
            // whose status is already past A are not loaded and stay as they are.
            final QFilter qfilter = new QFilter("billno", "in", schemeNumberSet);
            qfilter.and("completestatus", "=", "A");
            // 完结状态为A的全部更改为B
            DynamicObject[] invCountScheme =
                BusinessDataServiceHelper.load("im_invcountscheme", "completestatus", qfilter.toArray());
            for (DynamicObject dynamicObject : invCountScheme) {
                dynamicObject.set("completestatus", "B");
            }
            SaveServiceHelper.save(invCountScheme);
        }

    }

    /**
     * <h2>推式生成其他出入库单</h2>
     * 
     * <pre>
     * 1.按SN码盘点且存在盘亏SN基本数量大于0的分录，或存在盘亏数量、基本数量、辅助数量任一大于0的分录时，生成其他出库单。
     * 2.按SN码盘点且存在盘盈SN基本数量大于0的分录，或存在盘盈数量、基本数量、辅助数量任一大于0的分录时，生成其他入库单。
     * 3.生成过程中有错误信息时，回滚事务并抛出异常。
     * </pre>
     * 
     * @param obj 操作插件传过来的单据数据包
     */
    private void pushOtherInAndOtherOut(final DynamicObject obj) {
        // errorMessage collects the text from both pushes, and its content decides the rollback at
        // the end.
        StringBuilder errorMessage = new StringBuilder();
        Map<String, String> variables = this.getOption().getVariables();
        Set<String> variableKeys = variables.keySet();
        boolean isSnCount = obj.getBoolean("countsn");
        // Both pushes run in a required transaction, joining the current one when there is one.
        try (TXHandle h = TX.required(this.getClass().getName())) {
            // The out-bill is pushed first. For SN-counted bills, any entry with a positive
            // snlossbaseqty triggers it; for any bill, an entry with a positive loss quantity,
            // base loss or second loss does.
            if ((isSnCount && isPushOtherBill(obj, "snlossbaseqty")) // 按SN码盘点, 存在盘亏SN基本数量 > 0
                || (isPushOtherBill(obj, "lossqty", "baselossqty", "lossqty2nd"))) {
                // 推式下游生成其他出库单
                pushOtherOutBill(obj, errorMessage);

            }
            // 配置了isSleep变量且有值时，在新事务中等待指定秒数后再生成其他入库单
            if (variableKeys.contains("isSleep")) {
                // isSleep, read from the operation option variables, delays the in-bill push by
                // its value in seconds, inside a new transaction. A non-numeric value makes
                // Long.parseLong throw NumberFormatException.
                String sleepTime = this.getOption().getVariableValue("isSleep");
                if (StringUtils.isNotBlank(sleepTime)) {
                    try (TXHandle txHandle = TX.requiresNew(this.getClass().getName())) {
                        try {
                            TimeUnit.SECONDS.sleep(Long.parseLong(sleepTime));
                        } catch (InterruptedException ex) {
                            // An interruption is only logged, and the in-bill push still follows.
                            log.error(ex.getMessage(), ex);
                        }
                        if ((isSnCount && isPushOtherBill(obj, "sngassbaseqty")) // 按SN码盘点, 存在盘盈SN基本数量 > 0
                            || isPushOtherBill(obj, "gainqty", "basegainqty", "gainqty2nd")) {
                            // 推式下游生成其他入库单
                            pushBill("pushotherinbill", obj, errorMessage,
                                ResManager.loadKDString("其他入库单：", "InvCountBillAuditOp_0", "scmc-im-opplugin"));
                        }
                    }
                } else if ((isSnCount && isPushOtherBill(obj, "sngassbaseqty"))
                    || isPushOtherBill(obj, "gainqty", "basegainqty", "gainqty2nd")) {
                    // When isSleep is present but blank, the in-bill is pushed at once in the
                    // outer transaction, using the same test as the branch without the variable.
                    pushBill("pushotherinbill", obj, errorMessage,
                        ResManager.loadKDString("其他入库单：", "InvCountBillAuditOp_0", "scmc-im-opplugin"));

                }
            } else {
                // The in-bill test mirrors the out-bill one, using sngassbaseqty and the three
                // gain quantities.
                if ((isSnCount && isPushOtherBill(obj, "sngassbaseqty")) // 按SN码盘点, 存在盘盈SN基本数量 > 0
                    || isPushOtherBill(obj, "gainqty", "basegainqty", "gainqty2nd")) { // 盘盈数量、基本数量、辅助数量任一 > 0
                    // 推式下游生成其他入库单
                    pushBill("pushotherinbill", obj, errorMessage,
                        ResManager.loadKDString("其他入库单：", "InvCountBillAuditOp_0", "scmc-im-opplugin"));
                }
            }
            // Any non-blank collected text marks the outer transaction for rollback and throws
            // KDBizException carrying that text.
            if (errorMessage.toString().trim().length() > 0) {
                h.markRollback();
                throw new KDBizException(errorMessage.toString());
            }
        } catch (KDException e) {
            // A KDException raised in the block is logged and rethrown as KDBizException, with its
            // message inserted into the localized text.
            log.error(ResManager.loadKDString("盘点表审核生成其他出入库单据失败。", "InvCountBillAuditOp_2",
                "scmc-im-opplugin"), e);
            throw new KDBizException(
                ResManager.loadKDString("盘点表审核生成其他出入库单据失败，{0}", "InvCountBillAuditOp_3",
                    "scmc-im-opplugin", e.getMessage()));
        }
    }

    /**
     * 是否推式生成其他出入库单
     * 
     * @param obj 盘点单
     * @param snBaseQtyField SN基本数量字段
     * @return true 推式生成
     */
    private boolean isPushOtherBill(final DynamicObject obj, String snBaseQtyField) {

        DynamicObjectCollection billEntry = obj.getDynamicObjectCollection("billentry");
        // Returns true as soon as one entry has a positive value in the given field. Null counts
        // as not positive, and a bill with no entries gives false.
        for (DynamicObject entry : billEntry) {
            BigDecimal snBaseQty = entry.getBigDecimal(snBaseQtyField);
            if (snBaseQty != null && snBaseQty.compareTo(BigDecimal.ZERO) > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * 推式生成其他出库单
     * 
     * @param obj 盘点单
     * @param errorMessage 错误信息
     */
    private void pushOtherOutBill(final DynamicObject obj, StringBuilder errorMessage) {
        DynamicObjectCollection VMIEntrys = new DynamicObjectCollection();
        DynamicObjectCollection notVMIEntrys = new DynamicObjectCollection();
        DynamicObjectCollection entrys = obj.getDynamicObjectCollection("billentry");

        for (DynamicObject entry : entrys) {
            // Only entries with a positive loss quantity, base loss or second loss are sorted.
            // Entries with only an SN loss quantity fall into neither list.
            if (!isPushOtherBillByEntry(entry, "lossqty", "baselossqty", "lossqty2nd")) {
                continue;
            }

            // Entries are split by the number of their stock type, where INVTYPE_VMI "113" marks
            // VMI rows.
            DynamicObject invType = entry.getDynamicObject("invtype");
            String number = invType.getString("number");
            if (INVTYPE_VMI.equals(number)) { // VMI库存
                VMIEntrys.add(entry);
            } else { // 非VMI库存
                notVMIEntrys.add(entry);
            }
        }

        // When one list is empty (both empty included), the whole bill is pushed through the
        // pushotheroutbill operation. For example, two VMI rows and no other rows give one push
        // via pushBill.
        if (VMIEntrys.isEmpty() || notVMIEntrys.isEmpty()) { // 全部都是VMI库存行或者非VMI库存行了，不用拆单处理
            pushBill("pushotheroutbill", obj, errorMessage,
                ResManager.loadKDString("其他出库单：", "InvCountBillAuditOp_1", "scmc-im-opplugin"));
        } else { // 有VMI和非VMI混合库存行，则先VMI再非VMI
            // Mixed bills make two pushes, VMI rows first, sharing one error buffer. Its text is
            // appended to errorMessage only when it is non-empty.
            StringBuilder pushOtherOutErrorMessage = new StringBuilder();
            pushSingleBill(obj, VMIEntrys, pushOtherOutErrorMessage);
            pushSingleBill(obj, notVMIEntrys, pushOtherOutErrorMessage);
            if (pushOtherOutErrorMessage.length() > 0) {
                errorMessage.append(pushOtherOutErrorMessage);
            }
        }
    }

    /**
     * 推送生成单据
     *
     * @param bill 盘点单
     * @param entrys 盘点单分录
     * @param pushOtherOutErrorMessage 保存错误信息
     */
    private void pushSingleBill(final DynamicObject bill, final DynamicObjectCollection entrys,
        final StringBuilder pushOtherOutErrorMessage) {
        // 复制一个盘点单，清空原有分录后只加入指定分录
        DynamicObject cloneObj = (DynamicObject)OrmUtils.clone(bill, true, false);
        // The clone's entries are replaced by the chosen ones. The push itself is driven by the
        // selected rows below, each holding the bill key and one entry key, so only those rows are
        // pushed.
        cloneObj.getDynamicObjectCollection("billentry").clear();
        cloneObj.getDynamicObjectCollection("billentry").addAll(entrys);
        List<ListSelectedRow> selectedRows = new ArrayList<>(entrys.size());
        // 拼接下推参数
        for (DynamicObject entry : entrys) {
            // 指定主键下推
            ListSelectedRow selectedRow = new ListSelectedRow(cloneObj.getPkValue());
            selectedRow.setEntryEntityKey("billentry");
            selectedRow.setEntryPrimaryKeyValue(entry.getPkValue());
            selectedRows.add(selectedRow);
        }
        // 构建参数
        PushArgs pushArgs = new PushArgs();
        // 源单标识
        pushArgs.setSourceEntityNumber("im_invcountbill");
        // 目标单标识
        pushArgs.setTargetEntityNumber("im_otheroutbill");
        pushArgs.setHasRight(true);
        // 设置appid和后续处理
        pushArgs.setAppId("im"); // 调用者appid
        pushArgs.setBuildConvReport(true); // 构造转换报告
        pushArgs.setSelectedRows(selectedRows); // 设置下推源单指定行
        // With auto save on, pushAndSave also saves the target bill, so no separate save follows
        // here.
        pushArgs.setAutoSave(true); // 保存目标单
        // 单据下推并保存
        ConvertOperationResult pushResult = ConvertServiceHelper.pushAndSave(pushArgs);
        if (!pushResult.isSuccess()) {
            // The prefix is written only while the buffer is still empty, so a failing second push
            // appends its report after the first without repeating the prefix.
            if (pushOtherOutErrorMessage.length() == 0) {
                pushOtherOutErrorMessage
                        .append(ResManager.loadKDString("其他出库单：", "InvCountBillAuditOp_1", "scmc-im-opplugin"));
            }
            pushOtherOutErrorMessage.append(pushResult.getBillReports().toString());
        }
    }

    /**
     * 根据业务规则获取表达的属性值
     * 
     * @param entry 业务实体分录
     * @param field 字段属性
     * @return 属性值
     */
    private Object getDimensionValue(final DynamicObject entry, final String field) {
        Object value = entry.get(field);
        // Normalises a value for the key. Strings are trimmed, and referenced objects are replaced
        // by their primary key. Decimals whose int part is 0 become BigDecimal.ZERO, so 0.000 and
        // 0 both give "0"; because intValue truncates, 0.5 also gives "0".
        if (value instanceof String) {
            value = ((String)value).trim();
        } else if (value instanceof DynamicObject) {
            value = ((DynamicObject)value).getPkValue();
        } else if (value instanceof BigDecimal) {
            value = ((BigDecimal)value).intValue() == 0 ? BigDecimal.ZERO : value;
        }
        return value;
    }

    /**
     * 是否推式生成其他出入库单
     * 
     * @param obj 盘点单
     * @param qtyField 数量字段
     * @param baseQtyField 基本数量字段
     * @param qty2ndField 副数量字段
     * @return true 推式生成
     */
    private boolean isPushOtherBill(final DynamicObject obj, String qtyField, String baseQtyField,
        String qty2ndField) {
        DynamicObjectCollection billEntry = obj.getDynamicObjectCollection("billentry");
        for (DynamicObject entry : billEntry) {
            // Applies isPushOtherBillByEntry to each entry in turn and returns true at the first
            // entry that passes.
            Boolean isPushOtherBill = this.isPushOtherBillByEntry(entry, qtyField, baseQtyField, qty2ndField);
            if (isPushOtherBill) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否推式生成其他出入库单
     * 
     * @param entry 盘点单行
     * @param qtyField 数量字段
     * @param baseQtyField 基本数量字段
     * @param qty2ndField 副数量字段
     * @return true 推式生成
     */
    private Boolean isPushOtherBillByEntry(final DynamicObject entry, String qtyField, String baseQtyField,
        String qty2ndField) {
        BigDecimal entryQty = entry.getBigDecimal(qtyField);
        BigDecimal entryBaseQty = entry.getBigDecimal(baseQtyField);
        BigDecimal entryQty2nd = entry.getBigDecimal(qty2ndField);

        // True when any of the three fields is positive; null, zero and negative values do not
        // count. For example, loss 0, base loss null and second loss 2 give true.
        if ((entryQty != null && entryQty.compareTo(BigDecimal.ZERO) > 0)
            || (entryBaseQty != null && entryBaseQty.compareTo(BigDecimal.ZERO) > 0)
            || (entryQty2nd != null && entryQty2nd.compareTo(BigDecimal.ZERO) > 0)) {
            return true;
        }
        return false;
    }

    /**
     * 推送生成单据
     * 
     * @param operationKey 操作标识
     * @param obj 盘点单数据包
     * @param errorMessage 错误信息
     * @param errMsgPre 错误信息前缀
     */
    private void pushBill(String operationKey, final DynamicObject obj, StringBuilder errorMessage, String errMsgPre) {
        // The push runs as the count bill's own operation named by operationKey, with only the
        // bill's primary key and a fresh option passed in.
        OperationResult executeOperate = OperationServiceHelper.executeOperate(operationKey, "im_invcountbill",
            new Object[] {obj.getPkValue()}, OperateOption.create());
        // 获取校验错误信息
        ValidateResultCollection validateResult = executeOperate.getValidateResult();
        // 遍历校验错误信息
        List<ValidateResult> validateErrors = validateResult.getValidateErrors();
        // errMsgPre is appended once whenever there is at least one validation result, and the
        // validation messages follow it.
        if (validateErrors != null && validateErrors.size() > 0) {
            errorMessage.append(errMsgPre);
            for (int i = 0; i < validateErrors.size(); i++) {
                ValidateResult validateError = validateErrors.get(i);
                List<OperateErrorInfo> allErrorInfo = validateError.getAllErrorInfo();
                if (allErrorInfo != null && allErrorInfo.size() > 0) {
                    for (int j = 0; j < allErrorInfo.size(); j++) {
                        OperateErrorInfo operateErrorInfo = allErrorInfo.get(j);
                        errorMessage.append(operateErrorInfo.getMessage());
                        if (i != validateErrors.size() - 1) {
                            errorMessage.append('，');
                        }
                    }
                }
            }
        }
        // Operation error details are then appended without a prefix, separated by '，'. Callers
        // treat any non-blank text as a failure.
        List<OperateErrorInfo> allErrorInfo = executeOperate.getAllErrorInfo();
        if (!allErrorInfo.isEmpty()) {// 报错时，把明细展示出来
            for (int i = 0; i < allErrorInfo.size(); i++) {
                OperateErrorInfo operateErrorInfo = allErrorInfo.get(i);
                errorMessage.append(operateErrorInfo.getMessage());
                // 判断是否为最后一条
                if (i != allErrorInfo.size() - 1) {
                    errorMessage.append('，');
                }
            }
        }
    }
}
