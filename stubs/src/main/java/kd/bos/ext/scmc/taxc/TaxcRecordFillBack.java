// Stand-in for the tax app (not the real one): what its fill-back operation writes back into a
// bill: per row of one entry (by row id), field values.
package kd.bos.ext.scmc.taxc;

import java.util.LinkedHashMap;
import java.util.Map;

public class TaxcRecordFillBack {
    private String entryKey;
    private final Map<Object, Map<String, Object>> entryValues = new LinkedHashMap<>();

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    /** The value to write into the field of the entry row with this id. */
    public void setEntryValue(Object entryId, String field, Object value) {
        entryValues.computeIfAbsent(entryId, k -> new LinkedHashMap<>()).put(field, value);
    }

    public Map<Object, Map<String, Object>> getEntryValues() {
        return entryValues;
    }
}
