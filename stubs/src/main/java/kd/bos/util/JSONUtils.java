// Stand-in for the host platform (not the real one): JSON text to an object, over fastjson.
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static <T> T cast(String json, Class<T> type) throws IOException {
        try {
            return JSON.parseObject(json, type);
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
