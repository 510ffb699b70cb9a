/*
 * Builds count bills from a count scheme. handleLogic makes the dimension list (material first,
 * then each distinct non-empty dimension row) and loads real-time balance rows filtered by the
 * scheme's org and, when set, its warehouse and material. It groups those rows by warehouse and
 * then by a key of dimension values, summing qty, baseqty and qty2nd per group. It then makes one
 * count bill for each warehouse that keeps at least one entry, and saves them all in one call; if
 * no bill results it throws instead. The class holds no mutable state and is reached through
 * getInstance.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 盘点方案生成盘点表
 * <p>
 * 按方案的库存组织、仓库、物料从即时库存余额表取数，按方案的盘点维度（分录 dimensionentity 的 dimension，
 * 物料总是维度）汇总成盘点表分录；每个仓库一张盘点表，单号为方案编号加序号。
 * </p>
 */
public class InvCountSchemeServiceHelper {

    private static final InvCountSchemeServiceHelper INSTANCE = new InvCountSchemeServiceHelper();

    /** 余额表上随分录带到盘点表的单位、库存类型 */
    private static final String[] UNIT_FIELDS = {"unit", "baseunit", "unit2nd", "invtype"};

    /** 余额表数量字段与盘点表账存数量字段 */
    private static final String[] QTY_FIELDS = {"qty", "baseqty", "qty2nd"};

    /**
     * Indexed in step with QTY_FIELDS and COUNT_QTY_FIELDS: sum i goes to position i of each, so
     * the three arrays must keep the same length and order.
     */
    private static final String[] ACCOUNT_QTY_FIELDS = {"accountqty", "baseaccountqty", "accountqty2nd"};

    /**
     * Filled from the same sums as the book quantity, so each new entry starts with count quantity
     * equal to book quantity.
     */
    private static final String[] COUNT_QTY_FIELDS = {"countqty", "basecountqty", "countqty2nd"};

    public static InvCountSchemeServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 生成盘点方案的盘点表
     *
     * @param scheme 盘点方案
     */
    public void handleLogic(DynamicObject scheme) {
        // Material goes in first so every key and entry carries it even with no dimension rows;
        // the contains check drops repeats, e.g. rows lot, lot, material give [material, lot].
        List<String> dimensions = new ArrayList<>(8);
        dimensions.add("material");
        for (DynamicObject row : scheme.getDynamicObjectCollection("dimensionentity")) {
            String dimension = row.getString("dimension");
            if (!dimension.isEmpty() && !dimensions.contains(dimension)) {
                dimensions.add(dimension);
            }
        }
        // With dimension lot this builds
        // "warehouse,material,lot,unit,baseunit,unit2nd,invtype,qty,baseqty,qty2nd".
        StringBuilder select = new StringBuilder("warehouse");
        for (String field : dimensions) {
            select.append(',').append(field);
        }
        for (String field : UNIT_FIELDS) {
            select.append(',').append(field);
        }
        for (String field : QTY_FIELDS) {
            select.append(',').append(field);
        }
        // Org always filters; warehouse and material narrow the query only when the scheme has
        // them, so an empty warehouse covers all of the org's warehouses.
        QFilter filter = new QFilter("org", "=", scheme.getLong("org_id"));
        if (scheme.getDynamicObject("warehouse") != null) {
            filter.and("warehouse", "=", scheme.getLong("warehouse_id"));
        }
        if (scheme.getDynamicObject("material") != null) {
            filter.and("material", "=", scheme.getLong("material_id"));
        }

        // 仓库 -> 维度值 -> 该维度的余额行及其数量合计
        Map<Object, Map<String, DynamicObject>> groups = new LinkedHashMap<>(8);
        Map<DynamicObject, BigDecimal[]> qtySums = new HashMap<>(16);
        for (DynamicObject balance : BusinessDataServiceHelper.load("im_inv_realbalance", select.toString(), filter.toArray())) {
            StringBuilder key = new StringBuilder();
            for (String field : dimensions) {
                Object value = balance.get(field);
                // Reference values contribute their primary key and others their own value, each
                // followed by a comma, so two rows with material 101 and lot L1 both give
                // "101,L1," and fall into one group.
                key.append(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value).append(',');
            }
            Map<String, DynamicObject> byDimension = groups.computeIfAbsent(balance.getLong("warehouse_id"),
                    k -> new LinkedHashMap<>(16));
            // The first balance row seen for a key stands for the group: its warehouse, dimension,
            // unit and inventory type values are copied to the entry, and it is the key into
            // qtySums; later rows with that key only add quantities.
            DynamicObject first = byDimension.computeIfAbsent(key.toString(), k -> balance);
            BigDecimal[] sums = qtySums.computeIfAbsent(first,
                    k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
            for (int i = 0; i < QTY_FIELDS.length; i++) {
                // Rows with baseqty 5 and -2 in one group leave sums[1] at 3.
                sums[i] = sums[i].add(balance.getBigDecimal(QTY_FIELDS[i]));
            }
        }

        boolean countZeroInv = scheme.getBoolean("countzeroinv");
        String schemeNumber = scheme.getString("billno");
        List<DynamicObject> countBills = new ArrayList<>(groups.size());
        for (Map.Entry<Object, Map<String, DynamicObject>> group : groups.entrySet()) {
            DynamicObject countBill = BusinessDataServiceHelper.newDynamicObject("im_invcountbill");
            DynamicObjectCollection entries = countBill.getDynamicObjectCollection("billentry");
            for (DynamicObject balance : group.getValue().values()) {
                BigDecimal[] sums = qtySums.get(balance);
                // 不盘点零库存时，账存基本数量为零的分录不生成
                if (!countZeroInv && sums[1].signum() == 0) {
                    continue;
                }
                DynamicObject entry = entries.addNew();
                entry.set("warehouse", balance.get("warehouse"));
                for (String field : dimensions) {
                    entry.set(field, balance.get(field));
                }
                for (String field : UNIT_FIELDS) {
                    entry.set(field, balance.get(field));
                }
                for (int i = 0; i < QTY_FIELDS.length; i++) {
                    entry.set(ACCOUNT_QTY_FIELDS[i], sums[i]);
                    entry.set(COUNT_QTY_FIELDS[i], sums[i]);
                }
            }
            // A warehouse whose entries were all skipped gets no bill and uses no sequence number,
            // so with three warehouses and the middle one all zero, scheme CS01 yields CS01-1 and
            // CS01-2.
            if (entries.isEmpty()) {
                continue;
            }
            countBill.set("billno", schemeNumber + "-" + (countBills.size() + 1));
            countBill.set("schemenumber", schemeNumber);
            countBill.set("org", scheme.get("org"));
            countBill.set("biztime", scheme.get("enddate"));
            countBill.set("billstatus", "A");
            countBill.set("nogenotherinout", scheme.getBoolean("nogenotherinout"));
            countBill.set("countsn", scheme.getBoolean("countsn"));
            countBills.add(countBill);
        }
        // Raised before any save, so a scheme with nothing to count writes no bill.
        if (countBills.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("盘点方案“{0}”没有需要盘点的即时库存，无法生成盘点表。",
                    "InvCountSchemeServiceHelper_0", "scmc-im-business", schemeNumber));
        }
        SaveServiceHelper.save(countBills.toArray(new DynamicObject[0]));
    }
}
