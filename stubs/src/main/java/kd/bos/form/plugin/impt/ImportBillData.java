// Stand-in for the host platform (not the real one): one bill read from an import file, as the
// JSON the host builds from its rows (base data as {"number": ...} maps, entries as lists of maps).
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private final JSONObject data;
    private final int startIndex;

    public ImportBillData(JSONObject data, int startIndex) {
        this.data = data;
        this.startIndex = startIndex;
    }

    public JSONObject getData() {
        return data;
    }

    /** The file row the bill starts on. */
    public int getStartIndex() {
        return startIndex;
    }
}
