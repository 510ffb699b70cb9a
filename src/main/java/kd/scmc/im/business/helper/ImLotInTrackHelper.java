/*
 * Records the first inbound entry of each lot, identified by org, master material and trimmed lot
 * number, into im_lotintrack. dealLotInTrack walks each bill's billentry rows and their
 * afterentity sub-rows and passes the matching fields to addTrack, which skips lots already seen
 * in this call or already stored and collects new records for a single save at the end.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 入库批次追踪：记录每个批次（组织、物料、批号）第一次入库的单据、分录与生产日期、到期日期
 */
public class ImLotInTrackHelper {

    /** 入库批次追踪 */
    private static final String LOT_IN_TRACK = "im_lotintrack";

    /**
     * 为单据分录及转换后分录中尚未追踪的批次生成入库批次追踪
     *
     * @param bills 库存单据
     */
    public static void dealLotInTrack(DynamicObject[] bills) {
        if (bills == null || bills.length == 0) {
            return;
        }
        List<DynamicObject> tracks = new ArrayList<>(16);
        // Lot keys met during this call; the store does not yet hold records built in this pass,
        // so this set is what keeps a second row of the same lot from adding another record.
        Set<String> tracked = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                // 调入批号优先，没有调入批号取批号
                String lotNumber = entry.getString("inlotnumber");
                if (StringUtils.isBlank(lotNumber)) {
                    lotNumber = entry.getString("lotnumber");
                }
                addTrack(bill, "billentry", entry, entry.getDynamicObject("material"), lotNumber,
                    entry.get("producedate"), entry.get("expirydate"), tracked, tracks);
                // afterentity rows use their own material1, lotnumber1 and date fields and are
                // tracked under entry key afterentity.
                for (DynamicObject subEntry : entry.getDynamicObjectCollection("afterentity")) {
                    addTrack(bill, "afterentity", subEntry, subEntry.getDynamicObject("material1"),
                        subEntry.getString("lotnumber1"), subEntry.get("producedate1"), subEntry.get("expirydate1"),
                        tracked, tracks);
                }
            }
        }
        // All collected records are saved together, and nothing is saved when no new lot was
        // found.
        if (!tracks.isEmpty()) {
            SaveServiceHelper.save(tracks.toArray(new DynamicObject[0]));
        }
    }

    private static void addTrack(DynamicObject bill, String entryKey, DynamicObject row, DynamicObject material,
        String lotNumber, Object produceDate, Object expiryDate, Set<String> tracked, List<DynamicObject> tracks) {
        if (material == null || StringUtils.isBlank(lotNumber)) {
            return;
        }
        // A bill without an org uses 0 as org id, both in the key and in the existence query.
        Object orgId = bill.getDynamicObject("org") == null ? 0L : bill.getDynamicObject("org").getPkValue();
        // The lot is keyed on the master material, so material records sharing one master share
        // one lot.
        Object masterId = material.get("masterid.id");
        // Trimming makes lot numbers that differ only by surrounding spaces count as one lot.
        String lot = lotNumber.trim();
        // 同一批次只追踪第一次入库
        if (!tracked.add(orgId + "|" + masterId + "|" + lot) || QueryServiceHelper.exists(LOT_IN_TRACK,
            new QFilter("org", "=", orgId).and("material", "=", masterId).and("lotnumber", "=", lot).toArray())) {
            return;
        }
        DynamicObject track = BusinessDataServiceHelper.newDynamicObject(LOT_IN_TRACK);
        track.set("org", bill.get("org"));
        track.set("material", material.get("masterid"));
        track.set("lotnumber", lot);
        track.set("producedate", produceDate);
        track.set("expirydate", expiryDate);
        track.set("biztype", bill.get("biztype"));
        track.set("biztime", bill.get("biztime"));
        // The bill form name and the entry key together tell which table entryid and seq refer to.
        track.set("billtype", bill.getDataEntityType().getName());
        track.set("billid", bill.getPkValue());
        track.set("entrykey", entryKey);
        track.set("entryid", row.getPkValue());
        track.set("seq", row.get("seq"));
        tracks.add(track);
    }
}
