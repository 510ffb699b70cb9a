// Stand-in for the host platform (not the real one): one business-flow link, from a row of a
// source bill to a row of the target bill made from it. Pushes record links; the data file's
// "links" gives others: {"source": ["im_transapply", 1, 11], "target": ["im_transinbill", 5, 51]}
// (entity, bill id, row id of "billentry" or of the entry a fourth element names; without a row
// id the link is between whole bills).
package host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class Link {
    public final String sourceEntity;
    public final String sourceEntry;
    public final long sourceBill;
    public final long sourceRow;
    public final String targetEntity;
    public final String targetEntry;
    public final long targetBill;
    public final long targetRow;

    public Link(String sourceEntity, String sourceEntry, long sourceBill, long sourceRow, String targetEntity,
            String targetEntry, long targetBill, long targetRow) {
        this.sourceEntity = sourceEntity;
        this.sourceEntry = sourceEntry;
        this.sourceBill = sourceBill;
        this.sourceRow = sourceRow;
        this.targetEntity = targetEntity;
        this.targetEntry = targetEntry;
        this.targetBill = targetBill;
        this.targetRow = targetRow;
    }

    static Link fromJson(JSONObject json) {
        JSONArray s = json.getJSONArray("source");
        JSONArray t = json.getJSONArray("target");
        return new Link(s.getString(0), entry(s), s.getLongValue(1), s.size() > 2 ? s.getLongValue(2) : 0L,
                t.getString(0), entry(t), t.getLongValue(1), t.size() > 2 ? t.getLongValue(2) : 0L);
    }

    private static String entry(JSONArray a) {
        return a.size() > 3 ? a.getString(3) : "billentry";
    }

    @Override
    public String toString() {
        return sourceEntity + "#" + sourceBill + (sourceRow == 0L ? "" : " " + sourceEntry + "#" + sourceRow) + " -> "
                + targetEntity + "#" + targetBill + (targetRow == 0L ? "" : " " + targetEntry + "#" + targetRow);
    }
}
