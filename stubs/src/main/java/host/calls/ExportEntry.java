// Stand-in for the host platform (not the real one): the export of one entry of a bill, as the
// form does it when the user exports an entry grid. It gathers the entry's rows, names the file
// after the bill and the entry, lets the form's export plug-ins change the name, writes the rows
// and prints the file name.
//
//   {"call": "ExportEntry", "entity": ..., "id": ..., "entry": "billentry.subentryentity",
//    "plugins": [class names], "dir": "target/export"}
package host.calls;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import host.Call;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AfterExportEntryEvent;
import kd.bos.form.plugin.IExportEntryPlugin;

public class ExportEntry implements Call {
    @Override
    public void run(JSONObject run, PrintStream out) {
        String entity = run.getString("entity");
        DynamicObject bill = Store.get().find(entity, run.get("id"));
        String[] path = run.getString("entry").split("\\.");
        List<DynamicObject> rows = new ArrayList<>();
        rows.add(bill);
        DynamicObjectCollection last = null;
        for (String key : path) {
            List<DynamicObject> next = new ArrayList<>();
            for (DynamicObject r : rows) {
                last = r.getDynamicObjectCollection(key);
                next.addAll(last);
            }
            rows = next;
        }
        String entryName = last == null ? path[path.length - 1] : last.getDynamicObjectType().getDisplayName().getLocaleValue();
        AfterExportEntryEvent event = new AfterExportEntryEvent(
                bill.getDataEntityType().getDisplayName().getLocaleValue() + "_" + entryName);
        for (Object p : run.getJSONArray("plugins")) {
            try {
                ((IExportEntryPlugin) Class.forName((String) p).getDeclaredConstructor().newInstance()).afterExportEntry(event);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + p, e);
            }
        }
        Set<String> columns = new LinkedHashSet<>();
        for (DynamicObject r : rows) {
            columns.addAll(r.rawValues().keySet());
        }
        List<String> lines = new ArrayList<>();
        lines.add(String.join(",", columns));
        for (DynamicObject r : rows) {
            JSONObject values = (JSONObject) Store.toJson(r);
            List<String> cells = new ArrayList<>();
            for (String c : columns) {
                cells.add(values.get(c) == null ? "" : String.valueOf(values.get(c)));
            }
            lines.add(String.join(",", cells));
        }
        Path file = Paths.get(run.getString("dir") == null ? "target/export" : run.getString("dir"), event.getFileName() + ".csv");
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        out.println("  export " + entity + " #" + bill.getPkValue() + " " + run.getString("entry") + ": " + rows.size()
                + " rows to " + file.getFileName());
    }
}
