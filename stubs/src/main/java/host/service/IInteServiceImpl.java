// Stand-in for the host platform (not the real one): the system time zone is the stored
// inte_timezone record marked "issystem", else the JVM's default zone.
package host.service;

import java.util.TimeZone;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.inte.api.IInteService;

public class IInteServiceImpl implements IInteService {
    @Override
    public DynamicObject getSysTimezone() {
        for (DynamicObject zone : Store.get().all("inte_timezone")) {
            if (zone.getBoolean("issystem")) {
                return zone;
            }
        }
        DynamicObject zone = Store.get().newObject("inte_timezone");
        zone.set("number", TimeZone.getDefault().getID());
        return zone;
    }
}
