// Stand-in for the host platform (not the real one): a save of imported bills as the bill's save
// does it: the stored bills of the run ("entity", "ids") handed to the run's import handle
// ("handle": a class taking the bills in its constructor, such as
// kd.scmc.im.validator.improt.TransFormImportHandle, or a factory with a static getImportHandle,
// such as kd.scmc.im.validator.improt.ImportHandleUnit); with errors the save stops with them,
// else the bills are saved. It prints the result and each bill as stored.
package host.calls;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import host.Call;
import host.Launcher;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ImportHandle implements Call {
    @Override
    public void run(JSONObject run, PrintStream out) {
        String entity = run.getString("entity");
        String handleClass = run.getString("handle");
        List<DynamicObject> bills = Arrays.asList(BusinessDataServiceHelper.load(run.getJSONArray("ids").toArray(),
                MetadataServiceHelper.getDataEntityType(entity)));
        Object handle = handleClass.endsWith("Unit") ? NCIntegration.call(handleClass, null, "getImportHandle", bills)
                : NCIntegration.call(handleClass, null, null, bills);
        @SuppressWarnings("unchecked")
        List<String> errors = (List<String>) NCIntegration.call(null, handle, "getErrorMsg");
        if (errors.isEmpty()) {
            SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        }
        out.println("success: " + errors.isEmpty() + (errors.isEmpty() ? "" : " - " + String.join("\r\n", errors)));
        for (DynamicObject bill : bills) {
            Launcher.printStored(entity, bill, out);
        }
    }
}
