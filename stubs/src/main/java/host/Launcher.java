// Stand-in for the host platform (not the real one): the start. It reads a data file (the
// store's contents, the forms' operations and the runs), runs each operation through the
// pipeline, and prints each bill's messages, each bill as stored afterwards, the business-flow
// links made (and the bills made, as stored) and what reached other apps.
//
//   java host.Launcher data.json
package host;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: host.Launcher <data file>");
            System.exit(2);
        }
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        run(JSON.parseObject(text), System.out);
    }

    /** Loads the data file into a new store and does its runs, printing to out. */
    public static void run(JSONObject file, PrintStream out) {
        Store.reset().load(file);
        JSONArray runs = file.getJSONArray("runs");
        for (int i = 0; runs != null && i < runs.size(); i++) {
            runOne(runs.getJSONObject(i), out);
        }
    }

    private static void runOne(JSONObject run, PrintStream out) {
        int calls = Store.get().calls().size();
        int links = Store.get().links().size();
        if (run.containsKey("call")) {
            out.println("== call " + run.getString("call"));
            try {
                ((Call) Class.forName("host.calls." + run.getString("call")).getDeclaredConstructor().newInstance())
                        .run(run, out);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no call " + run.getString("call"), e);
            }
            printLinks(links, out);
            printCalls(calls, out);
            return;
        }
        String entity = run.getString("entity");
        String op = run.getString("operation");
        OperateOption option = OperateOption.create();
        JSONObject vars = run.getJSONObject("option");
        if (vars != null) {
            vars.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        }
        List<DynamicObject> bills = new ArrayList<>();
        JSONArray ids = run.getJSONArray("ids");
        if (ids != null) {
            bills.addAll(java.util.Arrays.asList(
                    BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(entity))));
        }
        JSONArray inline = run.getJSONArray("bills");
        for (int i = 0; inline != null && i < inline.size(); i++) {
            bills.add(Store.get().fromJson(entity, inline.getJSONObject(i)));
        }
        out.println("== " + entity + " " + op + " (" + bills.size() + " bills)");
        OperationResult result = Pipeline.run(entity, op, bills.toArray(new DynamicObject[0]), option);
        out.println("success: " + result.isSuccess() + (result.getMessage() == null ? "" : " - " + result.getMessage()));
        for (OperateErrorInfo e : result.getAllErrorInfo()) {
            DynamicObject bill = e.getDataEntityIndex() >= 0 && e.getDataEntityIndex() < bills.size()
                    ? bills.get(e.getDataEntityIndex()) : null;
            out.println("  message " + label(bill, e.getPkValue()) + " " + e.getLevel() + ": " + e.getMessage());
        }
        result.getCustomData().forEach((k, v) -> out.println("  data " + k + ": " + v));
        for (DynamicObject bill : bills) {
            printStored(entity, bill, out);
        }
        printLinks(links, out);
        JSONArray show = run.getJSONArray("show");
        for (int i = 0; show != null && i < show.size(); i++) {
            for (DynamicObject o : Store.get().all(show.getString(i))) {
                out.println("  record " + show.getString(i) + " #" + o.getPkValue() + ": " + JSON.toJSONString(Store.toJson(o)));
            }
        }
        printCalls(calls, out);
    }

    static void printLinks(int from, PrintStream out) {
        List<Link> all = Store.get().links();
        List<DynamicObject> made = new ArrayList<>();
        for (int i = from; i < all.size(); i++) {
            Link l = all.get(i);
            out.println("  link " + l);
            DynamicObject bill = Store.get().find(l.targetEntity, l.targetBill);
            if (bill != null && !made.contains(bill)) {
                made.add(bill);
            }
        }
        for (DynamicObject bill : made) {
            printStored(bill.getDataEntityType().getName(), bill, out);
        }
    }

    static void printCalls(int from, PrintStream out) {
        List<Object> all = Store.get().calls();
        for (int i = from; i < all.size(); i++) {
            out.println("  call " + all.get(i));
        }
    }

    /** Prints a bill as stored, as the operation runs do. */
    public static void printStored(String entity, DynamicObject bill, PrintStream out) {
        DynamicObject stored = Store.get().find(entity, bill.getPkValue());
        out.println("  stored " + label(bill, bill.getPkValue()) + ": "
                + (stored == null ? "(not stored)" : JSON.toJSONString(Store.toJson(stored))));
    }

    private static String label(DynamicObject bill, Object pk) {
        if (bill == null) {
            return "#" + pk;
        }
        Map<String, Object> raw = bill.rawValues();
        Object no = raw.get("billno") != null ? raw.get("billno") : raw.get("number");
        return "#" + bill.getPkValue() + (no == null ? "" : " " + no);
    }
}
