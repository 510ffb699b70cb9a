// Stand-in for the omni-channel app (not the real one): its delivery records ("ocbsoc_deliveryrecord").
package host.service.ocbsoc;

import java.util.List;
import java.util.Map;

import host.service.DeliveryRecords;

public class OCBSOCBosExtendService {
    public static Map<Object, Object> isSaloutbillUnaudit(List<Long> billIds) {
        return DeliveryRecords.deleteForUnaudit("ocbsoc_deliveryrecord", billIds);
    }
}
