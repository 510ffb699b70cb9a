// Stand-in for the channel app (not the real one): its delivery records ("bbc_deliveryrecord").
package host.service.bbc;

import java.util.List;
import java.util.Map;

import host.service.DeliveryRecords;

public class BBCBosExtendService {
    public static Map<Object, Object> isSaloutbillUnaudit(List<Long> billIds) {
        return DeliveryRecords.deleteForUnaudit("bbc_deliveryrecord", billIds);
    }
}
