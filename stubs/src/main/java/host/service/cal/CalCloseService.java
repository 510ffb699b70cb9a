// Stand-in for the costing app (not the real one): costing periods and close dates.
// - cal_bd_costaccount: a cost account book per "owner" (org) with "number", "name", the current
//   period's "startdate", the "closedate" and "isfinishinit" (costing initialisation finished).
// - cal_costrecord: a bill taken into costing: "bizentityobject" (entity), "bizbillid", its
//   "period" (bd_period with "name", "enddate") and "costaccount". The period is closed when the
//   book's close date is on or after the period's end date.
package host.service.cal;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class CalCloseService {
    /** Bill id to {closed?: period name}, for the bills of the entity that have cost records. */
    public Map<Long, Map<Boolean, String>> queryBillPeriod(String entityKey, Collection<?> billIds) {
        Set<Object> wanted = ids(billIds);
        Map<Long, Map<Boolean, String>> out = new HashMap<>();
        for (DynamicObject rec : Store.get().all("cal_costrecord")) {
            long billId = rec.getLong("bizbillid");
            DynamicObject period = rec.getDynamicObject("period");
            if (!entityKey.equals(rec.getString("bizentityobject")) || !wanted.contains(billId) || period == null) {
                continue;
            }
            Date closeDate = rec.getDynamicObject("costaccount") == null ? null
                    : rec.getDynamicObject("costaccount").getDate("closedate");
            Date endDate = period.getDate("enddate");
            boolean closed = closeDate != null && endDate != null && !endDate.after(closeDate);
            Map<Boolean, String> state = new HashMap<>();
            state.put(closed, period.getString("name"));
            out.put(billId, state);
        }
        return out;
    }

    /**
     * For the owners with a cost account book: "startDate" and "closeDate" (owner id to {date,
     * book number, book name}, where the date is set) and "hasInit" (owners whose costing
     * initialisation is finished).
     */
    public Map<String, Map<Long, Object[]>> getOwnerCloseDate(Collection<?> ownerIds) {
        Set<Object> wanted = ids(ownerIds);
        Map<Long, Object[]> startDate = new HashMap<>();
        Map<Long, Object[]> closeDate = new HashMap<>();
        Map<Long, Object[]> hasInit = new HashMap<>();
        for (DynamicObject book : Store.get().all("cal_bd_costaccount")) {
            long owner = book.getLong("owner");
            if (!wanted.contains(owner)) {
                continue;
            }
            if (book.getDate("startdate") != null) {
                startDate.put(owner, new Object[] {book.getDate("startdate"), book.getString("number"), book.getString("name")});
            }
            if (book.getDate("closedate") != null) {
                closeDate.put(owner, new Object[] {book.getDate("closedate"), book.getString("number"), book.getString("name")});
            }
            if (book.getBoolean("isfinishinit")) {
                hasInit.put(owner, new Object[] {Boolean.TRUE});
            }
        }
        Map<String, Map<Long, Object[]>> out = new HashMap<>();
        out.put("startDate", startDate);
        out.put("closeDate", closeDate);
        out.put("hasInit", hasInit);
        return out;
    }

    private static Set<Object> ids(Collection<?> ids) {
        Set<Object> out = new HashSet<>();
        for (Object id : ids) {
            out.add(Store.normalizeId(id));
        }
        return out;
    }
}
