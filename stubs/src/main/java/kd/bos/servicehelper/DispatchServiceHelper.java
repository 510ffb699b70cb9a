// Stand-in for the host platform (not the real one): calls another app's service. Each service
// has a small replacement class host.service.<app>.<Service> with the methods the code calls,
// answering from records in the in-memory store; the call is recorded for the launcher's output.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import host.Store;
import kd.bos.exception.KDException;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Object[] a = args == null ? new Object[0] : args;
        Store.get().record("service " + cloud + "." + app + "." + service + "." + method + Arrays.deepToString(a));
        try {
            Class<?> c = Class.forName("host.service." + app + "." + service);
            for (Method m : c.getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == a.length) {
                    Object target = Modifier.isStatic(m.getModifiers()) ? null : c.getDeclaredConstructor().newInstance();
                    return m.invoke(target, a);
                }
            }
            throw new KDException("service " + service + " has no method " + method);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new KDException(String.valueOf(e.getCause()));
        } catch (ReflectiveOperationException e) {
            throw new KDException("service " + cloud + "." + app + "." + service + " is not available: " + e);
        }
    }
}
