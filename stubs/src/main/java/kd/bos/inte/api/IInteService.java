// Stand-in for the host platform (not the real one): internationalisation service.
package kd.bos.inte.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface IInteService {
    /** The system time zone, an inte_timezone object whose "number" is the zone id. */
    DynamicObject getSysTimezone();
}
