// Stand-in for the host platform (not the real one): the integration of bills that came from the
// EAS system: the stored bills of the run ("entity", "ids") handed to the run's handle ("handle",
// a subclass of kd.scmc.im.validator.integration.EASIntegrationHandle) with the run's "param"
// (field names by role, e.g. {"settleCurrency": "settlecurrency"}). It prints the errors it
// returns and each bill as handled (the caller saves them afterwards).
package host.calls;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.Call;
import kd.bos.dataentity.entity.DynamicObject;

public class EASIntegration implements Call {
    @Override
    public void run(JSONObject run, PrintStream out) {
        List<DynamicObject> bills = NCIntegration.load(run);
        Map<String, String> param = new HashMap<>();
        JSONObject given = run.getJSONObject("param");
        if (given != null) {
            given.forEach((k, v) -> param.put(k, String.valueOf(v)));
        }
        Object handle = NCIntegration.call(run.getString("handle"), null, null);
        @SuppressWarnings("unchecked")
        List<String> errors = (List<String>) NCIntegration.call(null, handle, "handleIntegrationData", bills, param);
        NCIntegration.print(errors, bills, out);
    }
}
