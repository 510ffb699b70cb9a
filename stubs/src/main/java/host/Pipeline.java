// Stand-in for the host platform (not the real one): the host's operation pipeline. A form's
// operations come from the data file ("operations": entity, operation key, type, plug-ins,
// validators); running one creates the plug-ins, calls their events in the host's order, runs
// every validator on every bill (a delete adds the host's own: only a saved bill is deleted),
// drops the bills with an error, does the type's own work on the bills that passed and gives the
// result. An exception inside the transaction rolls the store and its links back to where the
// transaction began.
package host;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.exception.KDException;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public final class Pipeline {
    private static final List<String> TYPES = Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit", "delete",
            "push", "donothing");

    /** How many operations are running, one inside another. */
    private static int depth;

    private Pipeline() {
    }

    /** The operation's metadata from the data file: type, plugins, validators. */
    public static JSONObject meta(String entity, String operationKey) {
        JSONObject ops = Store.get().file().getJSONObject("operations");
        JSONObject forEntity = ops == null ? null : ops.getJSONObject(entity);
        JSONObject meta = forEntity == null ? null : forEntity.getJSONObject(operationKey);
        if (meta == null) {
            meta = new JSONObject();
        }
        if (!meta.containsKey("type")) {
            meta.put("type", TYPES.contains(operationKey) ? operationKey : "donothing");
        }
        return meta;
    }

    public static OperationResult run(String entity, String operationKey, DynamicObject[] bills, OperateOption option) {
        JSONObject meta = meta(entity, operationKey);
        String type = meta.getString("type");
        OperationResult result = new OperationResult();
        OperateOption opt = option == null ? OperateOption.create() : option;
        BillEntityType billType = Store.get().type(entity);
        Map<String, Object> operateMeta = new HashMap<>();
        operateMeta.put("type", type);
        operateMeta.put("key", operationKey);
        operateMeta.put("name", meta.getString("name") == null ? operationKey : meta.getString("name"));
        depth++;
        Store.Snapshot snapshot = null;
        try {
            List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
            for (Object p : array(meta, "plugins")) {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) create(p);
                plugin.prepare(billType, operateMeta, opt, result);
                plugins.add(plugin);
            }
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            for (AbstractOperationServicePlugIn p : plugins) {
                p.onPreparePropertys(prepare);
            }
            List<AbstractValidator> validators = new ArrayList<>();
            for (Object v : array(meta, "validators")) {
                validators.add((AbstractValidator) create(v));
            }
            AddValidatorsEventArgs add = new AddValidatorsEventArgs(bills, validators);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.onAddValidators(add);
            }
            List<ExtendedDataEntity> valid = new ArrayList<>();
            for (int i = 0; i < bills.length; i++) {
                valid.add(new ExtendedDataEntity(bills[i], i, 0));
            }
            ExtendedDataEntity[] all = valid.toArray(new ExtendedDataEntity[0]);
            Set<Integer> failed = new HashSet<>();
            if ("delete".equals(type)) {
                validators.add(new SavedStatusValidator());
            }
            for (AbstractValidator v : validators) {
                v.prepare(all, entity, operationKey, (String) operateMeta.get("name"), opt, new ValidateContext(billType));
                v.validate();
                result.getCustomData().putAll(v.getValidateResult().getFeedbackCusOpData());
                if (!v.getValidateResult().getAllErrorInfo().isEmpty()) {
                    result.getValidateResult().addValidateError(v.getClass().getName(), v.getValidateResult());
                }
                for (OperateErrorInfo e : v.getValidateResult().getAllErrorInfo()) {
                    if (e.getLevel() != ErrorLevel.Warning) {
                        failed.add(e.getDataEntityIndex());
                    }
                }
            }
            valid.removeIf(x -> failed.contains(x.getDataEntityIndex()));
            if (valid.size() < bills.length) {
                result.setSuccess(false);
            }
            // no bill passed the validators: the operation ends here
            if (valid.isEmpty()) {
                result.setSuccess(false);
                return result;
            }
            BeforeOperationArgs before = new BeforeOperationArgs(operationKey, valid);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    result.setSuccess(false);
                    result.setMessage(before.getCancelMessage());
                    return result;
                }
            }
            DynamicObject[] passed = before.getDataEntities();
            if (passed.length == 0) {
                result.setSuccess(false);
                return result;
            }
            snapshot = Store.get().snapshot();
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, passed);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beginOperationTransaction(begin);
            }
            if ("push".equals(type)) {
                push(entity, meta, passed, result);
            } else {
                work(type, meta, passed, opt);
            }
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, passed);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.endOperationTransaction(end);
            }
            AfterOperationArgs after = new AfterOperationArgs(operationKey, passed);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.afterExecuteOperationTransaction(after);
            }
            for (DynamicObject b : passed) {
                result.getSuccessPkIds().add(b.getPkValue());
            }
        } catch (KDException e) {
            if (snapshot != null) {
                Store.get().restore(snapshot);
            }
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        } finally {
            if (--depth == 0) {
                ECGlobalSession.end();
            }
        }
        return result;
    }

    /** The operation type's own work on the bills that passed. */
    private static void work(String type, JSONObject meta, DynamicObject[] bills, OperateOption option) {
        String status;
        switch (type) {
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "save":
            case "unsubmit":
            case "unaudit":
                status = "A";
                break;
            case "delete":
                for (DynamicObject b : bills) {
                    Store.get().delete(b.getDataEntityType().getName(), b.getPkValue());
                }
                return;
            default:
                return;
        }
        for (DynamicObject b : bills) {
            String field = statusField(b);
            if (field != null && !("save".equals(type) && !b.getString(field).isEmpty())) {
                b.set(field, status);
            }
            Store.get().save(b);
        }
    }

    /**
     * A push: the bills' "billentry" rows (those whose "rows" field is above zero, if the operation
     * names one) pushed to the operation's "target" entity; what the push reports is an error.
     */
    private static void push(String entity, JSONObject meta, DynamicObject[] bills, OperationResult result) {
        String rowsField = meta.getString("rows");
        List<ListSelectedRow> selected = new ArrayList<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                if (rowsField == null || row.getBigDecimal(rowsField).signum() > 0) {
                    ListSelectedRow r = new ListSelectedRow(bill.getPkValue());
                    r.setEntryEntityKey("billentry");
                    r.setEntryPrimaryKeyValue(row.getPkValue());
                    selected.add(r);
                }
            }
        }
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(entity);
        args.setTargetEntityNumber(meta.getString("target"));
        args.setSelectedRows(selected);
        args.setAutoSave(true);
        for (String report : ConvertServiceHelper.pushAndSave(args).getBillReports()) {
            result.addErrorInfo(new OperateErrorInfo(null, -1, report, ErrorLevel.Error));
            result.setSuccess(false);
        }
    }

    /** The bill's status field: "billstatus", else "status", else none. */
    private static String statusField(DynamicObject b) {
        return b.containsProperty("billstatus") ? "billstatus" : b.containsProperty("status") ? "status" : null;
    }

    /** The host's own check before a delete: only a saved bill (status A) may be deleted. */
    private static final class SavedStatusValidator extends AbstractValidator {
        @Override
        public void validate() {
            for (ExtendedDataEntity e : getDataEntities()) {
                DynamicObject b = e.getDataEntity();
                String field = statusField(b);
                if (field != null && !"A".equals(b.getString(field))) {
                    addErrorMessage(e, "bill " + b.getString("billno") + " is not saved (status " + b.getString(field)
                            + "): only a saved bill may be deleted");
                }
            }
        }
    }

    private static JSONArray array(JSONObject meta, String key) {
        JSONArray a = meta.getJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    /** A plug-in or validator from its class name, or {"class": name, "args": [strings or booleans]}. */
    private static Object create(Object spec) {
        try {
            if (spec instanceof String) {
                return Class.forName((String) spec).getDeclaredConstructor().newInstance();
            }
            JSONObject s = (JSONObject) spec;
            Class<?> c = Class.forName(s.getString("class"));
            JSONArray args = s.getJSONArray("args");
            for (Constructor<?> ctor : c.getConstructors()) {
                if (ctor.getParameterCount() == args.size()) {
                    Object[] values = new Object[args.size()];
                    Class<?>[] types = ctor.getParameterTypes();
                    for (int i = 0; i < values.length; i++) {
                        values[i] = types[i] == boolean.class || types[i] == Boolean.class ? args.getBoolean(i) : args.get(i);
                    }
                    return ctor.newInstance(values);
                }
            }
            throw new IllegalArgumentException("no constructor for " + spec);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + spec + ": " + e, e);
        }
    }
}
