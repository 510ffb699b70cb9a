// Stand-in for the host platform (not the real one): the platform's services by interface. Each
// has a small replacement class host.service.<InterfaceName>Impl answering from the store.
package kd.bos.service;

import kd.bos.exception.KDException;

public class ServiceFactory {
    public static <T> T getService(Class<T> type) {
        try {
            return type.cast(Class.forName("host.service." + type.getSimpleName() + "Impl").getDeclaredConstructor()
                    .newInstance());
        } catch (ReflectiveOperationException e) {
            throw new KDException("service " + type.getName() + " is not available: " + e);
        }
    }
}
