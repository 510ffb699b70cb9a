/*
 * Lists the head and entry fields that must be loaded to update on-hand inventory, and joins them
 * into one selector list. Head fields come first, then entry fields. Each call builds a fresh
 * mutable list, so callers can append their own keys without changing the shared lists.
 */
package kd.scmc.im.consts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 库存单据常量
 */
public class InvBillConst {

    /** 更新存量需要的单据头字段 */
    private static final List<String> ACC_HEAD_FIELDS = Arrays.asList("id", "billno", "billstatus", "org", "inorg",
            "outorg", "invscheme", "invscheme.isinupdate", "invscheme.isoutupdate", "biztime", "bookdate");

    /** 更新存量需要的分录字段：入库方（无前缀或in前缀）、出库方（out前缀）维度与数量 */
    private static final List<String> ACC_ENTRY_FIELDS = Arrays.asList("billentry.id", "material", "material.masterid",
            "auxpty", "lot", "lotnumber", "producedate", "expirydate", "project", "unit", "qty", "baseunit", "baseqty",
            "unit2nd", "qtyunit2nd", "entrycomment", "ownertype", "owner", "keepertype", "keeper", "invstatus",
            "invtype", "warehouse", "location", "inownertype", "inowner", "inkeepertype", "inkeeper", "ininvstatus",
            "ininvtype", "inwarehouse", "inlocation", "outownertype", "outowner", "outkeepertype", "outkeeper",
            "outinvstatus", "outinvtype", "outwarehouse", "outlocation");

    /**
     * 更新存量（即时库存余额）需要加载的字段，每次返回新的列表，调用方可以继续添加
     *
     * @return 字段标识列表
     */
    public static List<String> getSelectorListForAcc() {
        // The capacity is the sum of both lists (11 head plus 40 entry fields, 51 in all), so the
        // two addAll calls never resize the list.
        List<String> selectors = new ArrayList<>(ACC_HEAD_FIELDS.size() + ACC_ENTRY_FIELDS.size());
        selectors.addAll(ACC_HEAD_FIELDS);
        selectors.addAll(ACC_ENTRY_FIELDS);
        return selectors;
    }
}
