// Stand-in for the purchasing app (not the real one): whether its supplier collaboration runs on
// this platform, from the data file's "parameters" ("purcqconfig": true); off by default.
package host.service.pur;

import com.alibaba.fastjson.JSONObject;

import host.Store;

public class IBillGenericService {
    public static Boolean isCQConfig() {
        JSONObject params = Store.get().file().getJSONObject("parameters");
        return params != null && params.getBooleanValue("purcqconfig");
    }
}
