/*
 * Handles serial numbers on inventory bills. isInvBillEnableSerial looks for a serial-enabled
 * material on billentry rows and, for assembly, adjustment and disassembly bills, on afterentity
 * rows. validateCallSNService keeps only bills that pass that check before calling the sbs
 * BillSNValidateService. copySerialnumToRel splits each serial-enabled entry's comma-separated
 * sntext_tag and writes the numbers into one sbs_billsnrelation record per entry, reusing the
 * record that already exists.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 库存单据序列号处理
 */
public class SerialNumberHelper {

    /** 单据序列号流水 */
    private static final String BILL_SN_RELATION = "sbs_billsnrelation";

    /** 有子单据体（转换后分录）的单据 */
    private static final String[] SUB_ENTRY_BILLS = {"im_assembbill", "im_adjustbill", "im_disassemblebill"};

    /**
     * 单据是否有启用序列号的物料：分录物料启用序列号，或转换类单据的子分录物料启用序列号
     *
     * @param bill 库存单据
     * @return 有启用序列号的分录时返回true
     */
    public static boolean isInvBillEnableSerial(DynamicObject bill) {
        // Only forms in SUB_ENTRY_BILLS have afterentity read; other bills are judged on billentry
        // alone.
        boolean hasSubEntry = isSubEntryBill(bill.getDataEntityType().getName());
        for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
            // Returns at the first serial-enabled row, so later rows are not read.
            if (isEnableSerial(entry.getDynamicObject("material"))) {
                return true;
            }
            if (hasSubEntry) {
                for (DynamicObject subEntry : entry.getDynamicObjectCollection("afterentity")) {
                    if (isEnableSerial(subEntry.getDynamicObject("material1"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean isSubEntryBill(String formId) {
        for (String bill : SUB_ENTRY_BILLS) {
            if (bill.equals(formId)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isEnableSerial(DynamicObject material) {
        return material != null && material.getBoolean("enableserial");
    }

    /**
     * 把分录录入的序列号（sntext_tag，逗号分隔）写入单据序列号流水，分录已有流水的替换其序列号
     *
     * @param bills 库存单据
     * @param entryKey 分录标识
     */
    public static void copySerialnumToRel(DynamicObject[] bills, String entryKey) {
        // Collects only entries with serial-enabled material and non-blank text; these ids drive
        // both the query and the skip in the write loop.
        Set<Long> entryIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                if (isEnableSerial(entry.getDynamicObject("material"))
                        && !StringUtils.isBlank(entry.getString("sntext_tag"))) {
                    entryIds.add((Long)entry.getPkValue());
                }
            }
        }
        if (entryIds.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> existRelMap = new HashMap<>(16);
        // Existing records are matched by entrykey and entry id; keyed by entryid, so if two share
        // an entry id the one loaded later wins.
        DynamicObject[] existRels = BusinessDataServiceHelper.load(BILL_SN_RELATION,
            "billtype,billid,entrykey,entryid,entryentity.snnumber,entryentity.seq,entryentity.invorg,entryentity.handlestatus",
            new QFilter("entrykey", "=", entryKey).and("entryid", "in", entryIds).toArray());
        for (DynamicObject rel : existRels) {
            existRelMap.put(rel.getLong("entryid"), rel);
        }
        List<DynamicObject> relations = new ArrayList<>(entryIds.size());
        for (DynamicObject bill : bills) {
            String billType = bill.getDataEntityType().getName();
            // 直接调拨单取调出组织
            DynamicObject org = "im_transdirbill".equals(billType) ? bill.getDynamicObject("outorg")
                : bill.getDynamicObject("org");
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                Long entryId = (Long)entry.getPkValue();
                if (!entryIds.contains(entryId)) {
                    continue;
                }
                // A new record gets bill type, entry key, bill id and entry id; an existing one
                // keeps the values it has.
                DynamicObject relation = existRelMap.get(entryId);
                if (relation == null) {
                    relation = BusinessDataServiceHelper.newDynamicObject(BILL_SN_RELATION);
                    relation.set("billtype", billType);
                    relation.set("entrykey", entryKey);
                    relation.set("billid", bill.getPkValue());
                    relation.set("entryid", entryId);
                }
                DynamicObjectCollection snRows = relation.getDynamicObjectCollection("entryentity");
                // Cleared first so the record ends up holding only the current text, not old plus
                // new numbers.
                snRows.clear();
                int seq = 1;
                // "SN1, ,SN2" gives rows SN1 with seq 1 and SN2 with seq 2; blank pieces use no
                // sequence number, and duplicates are kept.
                for (String sn : entry.getString("sntext_tag").split(",")) {
                    if (StringUtils.isBlank(sn)) {
                        continue;
                    }
                    DynamicObject snRow = snRows.addNew();
                    snRow.set("snnumber", sn.trim());
                    snRow.set("seq", seq++);
                    snRow.set("invorg", org);
                    snRow.set("handlestatus", "A");
                }
                relations.add(relation);
            }
        }
        // All relation records are written in one save.
        SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
    }

    /**
     * 调用序列号服务校验单据的序列号
     *
     * @param bills 库存单据
     * @param operateKey 操作标识
     * @return 单据主键（新单据为0）对应的校验不通过信息
     */
    @SuppressWarnings("unchecked")
    public static Map<Object, List<String>> validateCallSNService(List<DynamicObject> bills, String operateKey) {
        List<DynamicObject> snBills = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            if (isInvBillEnableSerial(bill)) {
                snBills.add(bill);
            }
        }
        // With no serial bills the service is not called and an empty map comes back.
        if (snBills.isEmpty()) {
            return new HashMap<>(0);
        }
        // The form name of the first kept bill is sent for the whole batch, so the list is meant
        // to hold bills of one form.
        String billType = snBills.get(0).getDataEntityType().getName();
        Map<Object, List<String>> result = (Map<Object, List<String>>)DispatchServiceHelper.invokeBizService("scmc",
            "sbs", "BillSNValidateService", "validateBillSN",
            new Object[] {billType, operateKey, snBills.toArray(new DynamicObject[0])});
        // A null reply becomes an empty map, so callers can read the result without a null check.
        return result == null ? new HashMap<>(0) : result;
    }
}
