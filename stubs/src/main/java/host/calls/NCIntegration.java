// Stand-in for the host platform (not the real one): the integration of bills that came from the
// NC system: the stored bills of the run ("entity", "ids") handed to
// kd.scmc.im.validator.integration.NCIntegrationUnit.handle. It prints the errors it returns and
// each bill as handled (the caller saves them afterwards).
package host.calls;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Call;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

public class NCIntegration implements Call {
    @Override
    public void run(JSONObject run, PrintStream out) {
        List<DynamicObject> bills = load(run);
        @SuppressWarnings("unchecked")
        List<String> errors = (List<String>) call("kd.scmc.im.validator.integration.NCIntegrationUnit", null, "handle",
                bills);
        print(errors, bills, out);
    }

    /**
     * Calls the project's code (built after the stand-in, so reached by name): a constructor of the
     * class (method null), a static method of the class, or a method of the target.
     */
    static Object call(String className, Object target, String method, Object... args) {
        try {
            Class<?> c = target != null ? target.getClass() : Class.forName(className);
            if (method == null) {
                for (java.lang.reflect.Constructor<?> ctor : c.getConstructors()) {
                    if (ctor.getParameterCount() == args.length) {
                        return ctor.newInstance(args);
                    }
                }
            }
            for (Method m : c.getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return m.invoke(target, args);
                }
            }
            throw new IllegalStateException("no " + method + " in " + c.getName());
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static List<DynamicObject> load(JSONObject run) {
        return Arrays.asList(BusinessDataServiceHelper.load(run.getJSONArray("ids").toArray(),
                MetadataServiceHelper.getDataEntityType(run.getString("entity"))));
    }

    static void print(List<String> errors, List<DynamicObject> bills, PrintStream out) {
        for (String error : errors) {
            out.println("  error: " + error);
        }
        for (DynamicObject bill : bills) {
            out.println("  handled #" + bill.getPkValue() + " " + bill.getString("billno") + ": "
                    + JSON.toJSONString(Store.toJson(bill)));
        }
    }
}
