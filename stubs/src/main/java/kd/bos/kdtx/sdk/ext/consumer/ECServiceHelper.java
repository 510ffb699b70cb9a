// Stand-in for the host platform (not the real one): hands a call to another app's
// eventual-consistency service; recorded for the launcher's output.
package kd.bos.kdtx.sdk.ext.consumer;

import host.Store;
import kd.bos.kdtx.common.CommonParam;

public class ECServiceHelper {
    public static void execute(String businessType, String businessKey, String cloud, String app, String service,
            CommonParam param) {
        Store.get().record("ec service " + cloud + "." + app + "." + service + " " + businessType + "/" + businessKey + " "
                + param);
    }
}
