// Stand-in for the host platform (not the real one): whether eventual-consistency services are
// on, from the data file's "parameters" ("ecservice": true); off by default.
package kd.bos.kdtx.sdk.ext.consumer;

import com.alibaba.fastjson.JSONObject;

import host.Store;

public class ECServiceSwitch {
    public static boolean isOpened() {
        JSONObject params = Store.get().file().getJSONObject("parameters");
        return params != null && params.getBooleanValue("ecservice");
    }
}
