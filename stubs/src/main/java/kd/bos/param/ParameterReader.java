// Stand-in for the host platform (not the real one): app parameters per org, from the data file's
// "parameters" section: { appId: { orgId: { key: value } } }.
package kd.bos.param;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.Store;
import kd.bos.entity.param.AppParam;

public class ParameterReader {
    public static Map<String, Map<String, Object>> loadBatchSystemParameterByOrgFromCache(AppParam param) {
        Map<String, Map<String, Object>> out = new HashMap<>();
        JSONObject all = Store.get().file().getJSONObject("parameters");
        JSONObject app = all == null ? null : all.getJSONObject(param.getAppId());
        if (app == null || param.getOrgIds() == null) {
            return out;
        }
        for (Long orgId : param.getOrgIds()) {
            JSONObject values = app.getJSONObject(String.valueOf(orgId));
            if (values != null) {
                out.put(String.valueOf(orgId), new HashMap<>(values));
            }
        }
        return out;
    }
}
