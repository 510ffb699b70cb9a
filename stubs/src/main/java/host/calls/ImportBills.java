// Stand-in for the host platform (not the real one): the import of bills from a file. The run's
// "rows" are the bills as the host reads them from the file (base data as {"number": ...} maps,
// entries as lists of maps). The host calls the import plug-in ("plugin") on them all, turns each
// bill the log did not fail into a data entity (base data looked up by their "importprop",
// default "number", or by "id") and saves them with the form's operation ("operation", default
// "save") through the pipeline. It prints the log, then the operation's result as a run does.
package host.calls;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Call;
import host.Launcher;
import host.Pipeline;
import host.Query;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportPlugin;

public class ImportBills implements Call {
    @Override
    public void run(JSONObject run, PrintStream out) {
        String entity = run.getString("entity");
        String operation = run.containsKey("operation") ? run.getString("operation") : "save";
        JSONArray rows = run.getJSONArray("rows");
        List<ImportBillData> billdatas = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            billdatas.add(new ImportBillData((JSONObject) rows.getJSONObject(i).clone(), i + 1));
        }
        ImportLogger logger = new ImportLogger();
        if (run.containsKey("plugin")) {
            try {
                ((ImportPlugin) Class.forName(run.getString("plugin")).getDeclaredConstructor().newInstance())
                        .beforeSave(billdatas, logger);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + run.getString("plugin"), e);
            }
        }
        List<DynamicObject> bills = new ArrayList<>();
        for (ImportBillData billdata : billdatas) {
            if (!logger.getMessages().containsKey(billdata.getStartIndex())) {
                DynamicObject bill = Store.get().newObject(entity);
                if (fill(bill, billdata.getData(), logger, billdata.getStartIndex())) {
                    bills.add(bill);
                }
            }
        }
        logger.getMessages().forEach((row, msgs) -> msgs.forEach(m -> out.println("  log row " + row + ": " + m)));
        out.println("== import " + entity + " " + operation + " (" + bills.size() + " bills)");
        if (bills.isEmpty()) {
            return;
        }
        OperationResult result = Pipeline.run(entity, operation, bills.toArray(new DynamicObject[0]),
                OperateOption.create());
        out.println("success: " + result.isSuccess() + (result.getMessage() == null ? "" : " - " + result.getMessage()));
        for (OperateErrorInfo e : result.getAllErrorInfo()) {
            DynamicObject bill = bills.get(e.getDataEntityIndex());
            out.println("  message #" + bill.getPkValue() + " " + bill.getString("billno") + " " + e.getLevel() + ": "
                    + e.getMessage());
        }
        for (DynamicObject bill : bills) {
            Launcher.printStored(entity, bill, out);
        }
    }

    /** Fills the data entity from the bill's JSON; false (and logged) when a base data is not found. */
    @SuppressWarnings("unchecked")
    private static boolean fill(DynamicObject o, Map<String, Object> data, ImportLogger logger, int row) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            String key = e.getKey();
            Object v = e.getValue();
            if (v instanceof List) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(key);
                for (Object r : (List<Object>) v) {
                    if (!fill(rows.addNew(), (Map<String, Object>) r, logger, row)) {
                        return false;
                    }
                }
            } else if (v instanceof Map) {
                Map<String, Object> ref = (Map<String, Object>) v;
                String refEntity = o.getDynamicObjectType().declare(key).getRefEntity();
                String prop = ref.containsKey("id") ? "id" : String.valueOf(ref.getOrDefault("importprop", "number"));
                DynamicObject found = null;
                for (DynamicObject candidate : Store.get().all(refEntity == null ? "" : refEntity)) {
                    if (ref.get(prop) != null && Query.same("id".equals(prop) ? candidate.getPkValue() : candidate.get(prop), ref.get(prop))) {
                        found = candidate;
                        break;
                    }
                }
                if (found == null) {
                    logger.log(row, key + " " + ref + " not found");
                    return false;
                }
                o.set(key, found);
            } else if (v instanceof Number) {
                o.set(key, new BigDecimal(v.toString()));
            } else if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}")) {
                o.set(key, Store.parseDate((String) v));
            } else {
                o.set(key, v);
            }
        }
        return true;
    }
}
