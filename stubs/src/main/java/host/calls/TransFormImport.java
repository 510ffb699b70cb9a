// Stand-in for the host platform (not the real one): a save of imported conversion bills
// (assembly, disassembly) as their save does it: the stored bills of the run ("entity", "ids")
// handled by kd.scmc.im.validator.improt.TransFormImportHandle; with errors the save stops with
// them, else the bills are saved. It prints the result and each bill as stored.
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

public class TransFormImport implements Call {
    @Override
    public void run(JSONObject run, PrintStream out) {
        String entity = run.getString("entity");
        List<DynamicObject> bills = Arrays.asList(BusinessDataServiceHelper.load(run.getJSONArray("ids").toArray(),
                MetadataServiceHelper.getDataEntityType(entity)));
        Object handle = NCIntegration.call("kd.scmc.im.validator.improt.TransFormImportHandle", null, null, bills);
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
