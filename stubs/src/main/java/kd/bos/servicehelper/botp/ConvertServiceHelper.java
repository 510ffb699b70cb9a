// Stand-in for the host platform (not the real one): pushes. Per source bill it builds one target
// bill holding the selected rows, copying the same-named fields the target entity declares (a
// target record in the data file declares them; ids, bill numbers and statuses are not copied)
// and, as a conversion rule would, the fields the source's push operation to that target names
// ("fields": {"targetField": "sourceField"}) from each source row into its target row. It runs the
// target's save operation on them and records a link from each source row to the row made from
// it; a target bill not saved is reported with the save's messages for it.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.Link;
import host.Pipeline;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;

public class ConvertServiceHelper {
    private static final List<String> NOT_COPIED = Arrays.asList("id", "seq", "billno", "billstatus", "status");

    public static ConvertOperationResult pushAndSave(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        String source = args.getSourceEntityNumber();
        String target = args.getTargetEntityNumber();
        Map<Object, List<ListSelectedRow>> byBill = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            byBill.computeIfAbsent(Store.normalizeId(row.getPrimaryKeyValue()), k -> new ArrayList<>()).add(row);
        }
        JSONObject fields = fields(source, target);
        List<DynamicObject> targets = new ArrayList<>();
        List<List<Object[]>> madeFrom = new ArrayList<>();
        for (Map.Entry<Object, List<ListSelectedRow>> e : byBill.entrySet()) {
            DynamicObject src = Store.get().find(source, e.getKey());
            if (src == null) {
                result.getBillReports().add(source + "#" + e.getKey() + ": bill not found");
                continue;
            }
            DynamicObject tgt = Store.get().newObject(target);
            copy(src, tgt);
            List<Object[]> rows = new ArrayList<>();
            for (ListSelectedRow sel : e.getValue()) {
                DynamicObject row = findRow(src, sel.getEntryEntityKey(), sel.getEntryPrimaryKeyValue());
                if (row == null) {
                    result.getBillReports().add(source + "#" + e.getKey() + ": no row " + sel.getEntryPrimaryKeyValue()
                            + " in entry " + sel.getEntryEntityKey());
                    continue;
                }
                DynamicObject made = tgt.getDynamicObjectCollection(sel.getEntryEntityKey()).addNew();
                copy(row, made);
                for (String field : fields.keySet()) {
                    made.rawValues().put(field, row.get(fields.getString(field)));
                }
                rows.add(new Object[] {sel.getEntryEntityKey(), src.getPkValue(), row.getPkValue(), made});
            }
            if (!rows.isEmpty()) {
                targets.add(tgt);
                madeFrom.add(rows);
            }
        }
        if (targets.isEmpty() || !args.isAutoSave()) {
            return result;
        }
        OperationResult saved = Pipeline.run(target, "save", targets.toArray(new DynamicObject[0]), OperateOption.create());
        for (int i = 0; i < targets.size(); i++) {
            DynamicObject tgt = targets.get(i);
            if (!saved.getSuccessPkIds().contains(tgt.getPkValue())) {
                StringBuilder why = new StringBuilder(saved.getMessage() == null ? "" : saved.getMessage());
                for (OperateErrorInfo error : saved.getAllErrorInfo()) {
                    if (error.getDataEntityIndex() == i && error.getLevel() != ErrorLevel.Warning) {
                        why.append(why.length() == 0 ? "" : "; ").append(error.getMessage());
                    }
                }
                result.getBillReports().add(target + ": not saved" + (why.length() == 0 ? "" : ": " + why));
                continue;
            }
            for (Object[] r : madeFrom.get(i)) {
                Store.get().links().add(new Link(source, (String) r[0], (Long) r[1], (Long) r[2], target, (String) r[0],
                        (Long) tgt.getPkValue(), (Long) ((DynamicObject) r[3]).getPkValue()));
            }
        }
        return result;
    }

    /** The "fields" of the source's push operation whose target is the given one. */
    private static JSONObject fields(String source, String target) {
        JSONObject ops = Store.get().file().getJSONObject("operations");
        JSONObject forSource = ops == null ? null : ops.getJSONObject(source);
        if (forSource != null) {
            for (String key : forSource.keySet()) {
                JSONObject op = forSource.getJSONObject(key);
                if ("push".equals(op.getString("type")) && target.equals(op.getString("target"))
                        && op.containsKey("fields")) {
                    return op.getJSONObject("fields");
                }
            }
        }
        return new JSONObject();
    }

    private static DynamicObject findRow(DynamicObject bill, String entryKey, Object rowId) {
        if (entryKey == null || !bill.getDynamicObjectType().isEntry(entryKey)) {
            return null;
        }
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            if (Store.normalizeId(rowId).equals(row.getPkValue())) {
                return row;
            }
        }
        return null;
    }

    /** Copies the same-named fields the target declares, entries left out. */
    private static void copy(DynamicObject from, DynamicObject to) {
        for (Map.Entry<String, Object> e : from.rawValues().entrySet()) {
            if (!NOT_COPIED.contains(e.getKey()) && !(e.getValue() instanceof DynamicObjectCollection)
                    && to.getDynamicObjectType().getProperties().containsKey(e.getKey())) {
                to.rawValues().put(e.getKey(), e.getValue());
            }
        }
    }
}
