// Stand-in for the credit app (not the real one): whether the new credit control is used, from
// the data file's "parameters" ("newcreditctl": true); off by default.
package kd.bos.ext.scmc.creditcontrol.helper;

import com.alibaba.fastjson.JSONObject;

import host.Store;

public class CreditAppParamHelper {
    public static boolean useNewCreditCtl() {
        JSONObject params = Store.get().file().getJSONObject("parameters");
        return params != null && params.getBooleanValue("newcreditctl");
    }
}
