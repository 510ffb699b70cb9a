/*
 * Applies the stock movements of audited or opening bills to im_inv_realbalance.
 * auditBalanceUpdate and initBalanceUpdate load the bills and turn each row into a change: a map
 * of dimension values plus three signed quantities. updateBalance loads the balance rows for the
 * materials involved and matches each change by a key built in the same dimension order. It
 * creates a row where none matches, adds the quantities, and saves the changed rows in one call.
 * Outgoing quantities are negated and incoming ones kept positive; transform bills also read
 * afterentity rows, whose field names end in 1.
 */
package kd.scmc.im.business.helper.acct;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.consts.InvBillConst;

/**
 * 即时库存余额（im_inv_realbalance）更新：单据审核时按出入库方案增减存量，期初单据写入期初存量
 */
public class BalanceHelper {

    private static final Log logger = LogFactory.getLog(BalanceHelper.class);

    /** 即时库存余额 */
    private static final String REAL_BALANCE = "im_inv_realbalance";

    /** 入库方 */
    private static final String SIDE_IN = "in";

    /** 出库方 */
    private static final String SIDE_OUT = "out";

    /** 区分出入库方的分录维度：出库方取out前缀字段，入库方取in前缀字段，单据没有该字段时取无前缀字段 */
    private static final String[] SIDE_DIMS = {"warehouse", "location", "ownertype", "owner", "keepertype", "keeper",
        "invstatus", "invtype"};

    /** 出入库方相同的分录维度 */
    private static final String[] COMMON_DIMS = {"auxpty", "lotnumber", "project", "unit", "baseunit", "unit2nd"};

    /** 余额数量字段与分录数量字段 */
    private static final String[][] QTY_FIELDS = {{"qty", "qty"}, {"baseqty", "baseqty"}, {"qty2nd", "qtyunit2nd"}};

    /** 子分录（afterentity）读取的字段，字段标识为它们加后缀1 */
    private static final String[] AFTER_FIELDS = {"material", "warehouse", "location", "ownertype", "owner",
        "keepertype", "keeper", "invstatus", "invtype", "auxpty", "lotnumber", "project", "unit", "baseunit", "unit2nd",
        "qty", "baseqty", "qtyunit2nd"};

    /** 余额的锁定数量字段 */
    private static final String[] LOCK_QTY_FIELDS = {"lockqty", "lockbaseqty", "lockqty2nd"};

    /**
     * 单据审核更新存量：出入库方案更新出库的，按出库方维度减少余额；更新入库的，按入库方维度增加余额
     *
     * @param formId 单据标识
     * @param billIds 单据主键
     */
    public static void auditBalanceUpdate(String formId, List<Long> billIds) {
        List<Object[]> changes = new ArrayList<>(16);
        // 组装单：分录为组装后（入库），子分录为组装前（出库）
        boolean isAssemb = "im_assembbill".equals(formId);
        // All bills are collected before a single balance update, so changes to the same balance
        // from several bills add up on one row.
        for (DynamicObject bill : loadBills(formId, billIds)) {
            DynamicObject invScheme = bill.getDynamicObject("invscheme");
            // 没有出入库方案的单据不更新存量
            if (invScheme == null) {
                continue;
            }
            // Assembly takes its outgoing side from afterentity rows; a sub row with qty 4
            // subtracts 4 from its balance.
            if (invScheme.getBoolean("isoutupdate") && isAssemb) {
                collectAfterChanges(bill, SIDE_OUT, BigDecimal.ONE.negate(), changes);
            } else if (invScheme.getBoolean("isoutupdate")) {
                // Other bills, disassembly and adjustment included, take their outgoing side from
                // billentry.
                collectChanges(bill, SIDE_OUT, BigDecimal.ONE.negate(), changes);
            }
            // Disassembly and adjustment take their incoming side from afterentity; assembly and
            // ordinary bills use billentry. An assembly with both flags therefore subtracts the
            // sub rows and adds the main rows.
            if (invScheme.getBoolean("isinupdate") && isTransFormBill(formId) && !isAssemb) {
                // 其他转换类单据：分录为转换前（出库），转换后分录为入库
                collectAfterChanges(bill, SIDE_IN, BigDecimal.ONE, changes);
            } else if (invScheme.getBoolean("isinupdate")) {
                collectChanges(bill, SIDE_IN, BigDecimal.ONE, changes);
            }
        }
        updateBalance(changes);
    }

    /**
     * 期初单据更新存量：每行分录按入库方维度计入期初存量
     *
     * @param formId 单据标识
     * @param billIds 单据主键
     */
    public static void initBalanceUpdate(String formId, List<Long> billIds) {
        // Opening bills are added on the incoming side without checking any in/out scheme.
        List<Object[]> changes = new ArrayList<>(16);
        for (DynamicObject bill : loadBills(formId, billIds)) {
            collectChanges(bill, SIDE_IN, BigDecimal.ONE, changes);
        }
        updateBalance(changes);
    }

    private static DynamicObject[] loadBills(String formId, List<Long> billIds) {
        List<String> selectors = InvBillConst.getSelectorListForAcc();
        // Transform bills also select afterentity.id and the suffixed fields, e.g. material1 and
        // qtyunit2nd1, which collectChange reads when the suffix is 1.
        if (isTransFormBill(formId)) {
            selectors.add("afterentity.id");
            for (String field : AFTER_FIELDS) {
                selectors.add(field + "1");
            }
        }
        String selector = String.join(",", selectors);
        return BusinessDataServiceHelper.load(formId, selector, new QFilter("id", "in", billIds).toArray());
    }

    /**
     * 收集单据每行分录的余额变化：{维度值Map, 数量}
     */
    private static void collectChanges(DynamicObject bill, String side, BigDecimal sign, List<Object[]> changes) {
        // Uses outorg or inorg when the bill has that field, otherwise org.
        DynamicObject org = bill.getDynamicObject(sideField(bill, side, "org"));
        for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
            collectChange(org, entry, side, "", sign, changes);
        }
    }

    /**
     * 收集子分录（afterentity）的余额变化：字段为分录字段加后缀1，计入给定的出入库方
     */
    private static void collectAfterChanges(DynamicObject bill, String side, BigDecimal sign,
        List<Object[]> changes) {
        DynamicObject org = bill.getDynamicObject(sideField(bill, side, "org"));
        for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
            for (DynamicObject subEntry : entry.getDynamicObjectCollection("afterentity")) {
                // A null side makes collectChange read sub-row dimensions as the field name plus
                // 1, never with an in or out prefix.
                collectChange(org, subEntry, null, "1", sign, changes);
            }
        }
    }

    /**
     * 一行的余额变化：出入库方维度取带方向前缀的字段（有时），其余字段为字段标识加后缀
     */
    private static void collectChange(DynamicObject org, DynamicObject row, String side, String suffix,
        BigDecimal sign, List<Object[]> changes) {
        DynamicObject material = row.getDynamicObject("material" + suffix);
        // Rows without material produce no change.
        if (material == null) {
            return;
        }
        Map<String, Object> dims = new LinkedHashMap<>(16);
        dims.put("org", org);
        // The master record stands for the material, so the change matches a balance whose
        // material is that master.
        dims.put("material", material.getDynamicObject("masterid"));
        for (String dim : SIDE_DIMS) {
            // With side out, a row having outwarehouse supplies that value, otherwise warehouse;
            // no suffix is added in this branch.
            dims.put(dim, row.get(side == null ? dim + suffix : sideField(row, side, dim)));
        }
        for (String dim : COMMON_DIMS) {
            dims.put(dim, row.get(dim + suffix));
        }
        BigDecimal[] qtys = new BigDecimal[QTY_FIELDS.length];
        for (int i = 0; i < QTY_FIELDS.length; i++) {
            // The qty2nd balance field is fed from qtyunit2nd; an outgoing qty of 10 becomes -10.
            qtys[i] = row.getBigDecimal(QTY_FIELDS[i][1] + suffix).multiply(sign);
        }
        changes.add(new Object[] {dims, qtys});
    }

    private static boolean isTransFormBill(String formId) {
        return "im_assembbill".equals(formId) || "im_disassemblebill".equals(formId) || "im_adjustbill".equals(formId);
    }

    /** 出入库方的字段：单据有带方向前缀的字段时取它，否则取无前缀字段 */
    private static String sideField(DynamicObject obj, String side, String field) {
        // For example side out and field warehouse give outwarehouse when the object has it.
        return obj.containsProperty(side + field) ? side + field : field;
    }

    /**
     * 按维度把数量变化计入即时库存余额，没有余额记录的维度新建一条
     */
    @SuppressWarnings("unchecked")
    private static void updateBalance(List<Object[]> changes) {
        // Nothing to apply means no query and no save.
        if (changes.isEmpty()) {
            return;
        }
        Set<Object> materialIds = new HashSet<>(16);
        for (Object[] change : changes) {
            Object material = ((Map<String, Object>)change[0]).get("material");
            if (material != null) {
                materialIds.add(((DynamicObject)material).getPkValue());
            }
        }
        Map<String, DynamicObject> balances = new LinkedHashMap<>(16);
        // Only balance rows of these materials are loaded, then matched in memory by key.
        DynamicObject[] exists = BusinessDataServiceHelper.load(REAL_BALANCE, null,
            new QFilter("material", "in", materialIds).toArray());
        for (DynamicObject balance : exists) {
            // If two stored rows share a key, the one loaded later is kept in the map.
            balances.put(balanceKey(balance), balance);
        }
        Map<String, DynamicObject> changed = new LinkedHashMap<>(16);
        for (Object[] change : changes) {
            Map<String, Object> dims = (Map<String, Object>)change[0];
            BigDecimal[] qtys = (BigDecimal[])change[1];
            String key = dimKey(dims);
            DynamicObject balance = balances.get(key);
            // A new row takes every dimension from the change and starts its quantities and lock
            // quantities at zero before the add below.
            if (balance == null) {
                balance = BusinessDataServiceHelper.newDynamicObject(REAL_BALANCE);
                for (Map.Entry<String, Object> dim : dims.entrySet()) {
                    balance.set(dim.getKey(), dim.getValue());
                }
                for (int i = 0; i < QTY_FIELDS.length; i++) {
                    balance.set(QTY_FIELDS[i][0], BigDecimal.ZERO);
                    balance.set(LOCK_QTY_FIELDS[i], BigDecimal.ZERO);
                }
                // Stored back so later changes with the same key in this batch add to this new row
                // instead of creating another.
                balances.put(key, balance);
            }
            for (int i = 0; i < QTY_FIELDS.length; i++) {
                // A balance qty of 50 with changes -10 and +3 ends at 43.
                balance.set(QTY_FIELDS[i][0], balance.getBigDecimal(QTY_FIELDS[i][0]).add(qtys[i]));
            }
            // Keyed by dimension key, so each changed balance is saved once however many changes
            // touched it.
            changed.put(key, balance);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("BalanceHelper:更新即时库存余额" + changed.size() + "条");
        }
        SaveServiceHelper.save(changed.values().toArray(new DynamicObject[0]));
    }

    /**
     * Builds dimensions in the same order as collectChange (org, material, SIDE_DIMS,
     * COMMON_DIMS); changing the order in only one place would stop existing balances from
     * matching.
     */
    private static String balanceKey(DynamicObject balance) {
        Map<String, Object> dims = new LinkedHashMap<>(16);
        dims.put("org", balance.get("org"));
        dims.put("material", balance.get("material"));
        for (String dim : SIDE_DIMS) {
            dims.put(dim, balance.get(dim));
        }
        for (String dim : COMMON_DIMS) {
            dims.put(dim, balance.get(dim));
        }
        return dimKey(dims);
    }

    /** 维度键：基础资料取主键，其他取字符串，空值为空串 */
    private static String dimKey(Map<String, Object> dims) {
        StringBuilder key = new StringBuilder();
        for (Object value : dims.values()) {
            if (value instanceof DynamicObject) {
                value = ((DynamicObject)value).getPkValue();
            }
            // Values join with a bar, e.g. org 10, material 200 and a null warehouse start
            // "10|200||"; a Long 5 and a String "5" give the same piece.
            key.append(value == null ? "" : value.toString()).append('|');
        }
        return key.toString();
    }
}
