// Stand-in for the host platform (not the real one): the business-flow tracker. It answers from
// the store's links (those the data file gives and those pushes made): bills and rows made from
// others, and the rows they were made from.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Link;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;

public class BFTrackerServiceHelper {
    /** The bills the given bills were made from directly, by entity. */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] billIds) {
        Map<String, HashSet<Long>> found = new HashMap<>();
        for (Link l : Store.get().links()) {
            if (l.targetEntity.equals(entity) && Arrays.asList(billIds).contains(l.targetBill)) {
                found.computeIfAbsent(l.sourceEntity, k -> new HashSet<>()).add(l.sourceBill);
            }
        }
        return found;
    }

    /** The bills made directly from the given bills, by entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] billIds) {
        Map<String, HashSet<Long>> found = new HashMap<>();
        for (Link l : Store.get().links()) {
            if (l.sourceEntity.equals(entity) && Arrays.asList(billIds).contains(l.sourceBill)) {
                found.computeIfAbsent(l.targetEntity, k -> new HashSet<>()).add(l.targetBill);
            }
        }
        return found;
    }

    /**
     * Per given bill that was made from others, the bill (its main table) with the bills it was
     * made from, at all levels. The flag the callers pass is not read.
     */
    public static Map<Long, BFRowLinkUpNode> loadBillLinkUpNodes(String entity, Long[] billIds, boolean flag) {
        Map<Long, BFRowLinkUpNode> nodes = new LinkedHashMap<>();
        for (Long id : billIds) {
            if (hasSource(entity, id)) {
                nodes.put(id, upNode(entity, id, new HashSet<>()));
            }
        }
        return nodes;
    }

    private static boolean hasSource(String entity, long billId) {
        return Store.get().links().stream().anyMatch(l -> l.targetEntity.equals(entity) && l.targetBill == billId);
    }

    private static BFRowLinkUpNode upNode(String entity, long billId, Set<String> seen) {
        List<BFRowLinkUpNode> sources = new ArrayList<>();
        Set<String> done = new HashSet<>();
        seen.add(entity + "#" + billId);
        for (Link l : Store.get().links()) {
            String key = l.sourceEntity + "#" + l.sourceBill;
            if (l.targetEntity.equals(entity) && l.targetBill == billId && !seen.contains(key) && done.add(key)) {
                sources.add(upNode(l.sourceEntity, l.sourceBill, new HashSet<>(seen)));
            }
        }
        return new BFRowLinkUpNode(billRow(entity, billId), sources);
    }

    /** Per given bill, the bill (its main table) with the bills made directly from it. */
    public static List<BFRowLinkDownNode> loadLinkDownNodes(String entity, Long[] billIds, OperateOption option) {
        List<BFRowLinkDownNode> nodes = new ArrayList<>();
        for (Long id : billIds) {
            Map<BFRowId, BFRowLinkDownNode> targets = new LinkedHashMap<>();
            for (Link l : Store.get().links()) {
                if (l.sourceEntity.equals(entity) && l.sourceBill == id) {
                    BFRowId t = billRow(l.targetEntity, l.targetBill);
                    targets.put(t, new BFRowLinkDownNode(t, new LinkedHashMap<>()));
                }
            }
            nodes.add(new BFRowLinkDownNode(billRow(entity, id), targets));
        }
        return nodes;
    }

    /**
     * Per given row of the entry of the given bills, the row (its entry's table) with the rows made
     * directly from it.
     */
    public static List<BFRowLinkDownNode> loadLinkDownNodes(String entity, String entryKey, Long[] billIds,
            Long[] entryIds, OperateOption option) {
        Long tableId = Store.get().table(entity, entryKey).getTableId();
        List<BFRowLinkDownNode> nodes = new ArrayList<>();
        for (Long billId : billIds) {
            Set<Long> rows = new LinkedHashSet<>();
            DynamicObject bill = Store.get().find(entity, billId);
            if (bill != null && bill.getDynamicObjectType().isEntry(entryKey)) {
                bill.getDynamicObjectCollection(entryKey).forEach(r -> rows.add((Long) r.getPkValue()));
            }
            for (Link l : Store.get().links()) {
                if (l.sourceEntity.equals(entity) && l.sourceEntry.equals(entryKey) && l.sourceBill == billId) {
                    rows.add(l.sourceRow);
                }
            }
            rows.retainAll(Arrays.asList(entryIds));
            for (Long row : rows) {
                Map<BFRowId, BFRowLinkDownNode> targets = new LinkedHashMap<>();
                for (Link l : Store.get().links()) {
                    if (l.sourceEntity.equals(entity) && l.sourceEntry.equals(entryKey) && l.sourceBill == billId
                            && l.sourceRow == row) {
                        BFRowId t = new BFRowId(Store.get().table(l.targetEntity, l.targetEntry).getTableId(),
                                l.targetBill, l.targetRow);
                        targets.put(t, new BFRowLinkDownNode(t, new LinkedHashMap<>()));
                    }
                }
                nodes.add(new BFRowLinkDownNode(new BFRowId(tableId, billId, row), targets));
            }
        }
        return nodes;
    }

    private static BFRowId billRow(String entity, long billId) {
        return new BFRowId(Store.get().table(entity, null).getTableId(), billId, billId);
    }
}
