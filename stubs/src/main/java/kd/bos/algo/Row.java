// Stand-in for the host platform (not the real one): one row of a DataSet. An empty id or number
// reads as 0, as the platform stores an empty reference.
package kd.bos.algo;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Long getLong(String key) {
        Object v = values.get(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }

    public String getString(String key) {
        Object v = values.get(key);
        return v == null ? null : v.toString();
    }
}
