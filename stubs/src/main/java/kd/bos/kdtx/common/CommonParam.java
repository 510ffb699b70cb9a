// Stand-in for the host platform (not the real one): named parameters of a distributed-transaction call.
package kd.bos.kdtx.common;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommonParam extends LinkedHashMap<String, Object> implements Param {
    private static final long serialVersionUID = 1L;

    public static CommonParam valueOf(Map<Long, String> values) {
        CommonParam p = new CommonParam();
        values.forEach((k, v) -> p.put(String.valueOf(k), v));
        return p;
    }

    /** The parameters as printed: arrays with their elements. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        forEach((k, v) -> sb.append(sb.length() > 1 ? ", " : "").append(k).append('=')
                .append(v instanceof Object[] ? Arrays.deepToString((Object[]) v) : v));
        return sb.append('}').toString();
    }
}
