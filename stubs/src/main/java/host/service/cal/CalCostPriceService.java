// Stand-in for the costing app (not the real one): its CalCostPriceService, reached through
// DispatchServiceHelper, answering from the app's records in the store:
// - "cal_billfieldmapping": per bill form ("billform"), rows "fieldentry" (calfield, billfield)
//   mapping the costing app's pricing fields to the bill's fields;
// - "cal_costprice": cost prices (pricetype, price, currency) and the pricing fields they are for
//   (calfield keys such as material, warehouse); a price fits an entry when each of its pricing
//   fields equals the entry's value.
package host.service.cal;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class CalCostPriceService {

    /** Per form that has a mapping, the costing field key to the bill field key. */
    public Map<String, Map<String, String>> getBillFields(Set<String> formIds) {
        Map<String, Map<String, String>> result = new HashMap<>();
        for (DynamicObject mapping : Store.get().all("cal_billfieldmapping")) {
            String formId = mapping.getString("billform");
            if (!formIds.contains(formId)) {
                continue;
            }
            Map<String, String> fields = result.computeIfAbsent(formId, k -> new LinkedHashMap<>());
            for (DynamicObject row : mapping.getDynamicObjectCollection("fieldentry")) {
                fields.put(row.getString("calfield"), row.getString("billfield"));
            }
        }
        return result;
    }

    /** Per key of the request (an entry id), the first fitting cost price: "price" and "currency". */
    public Map<Object, Map<String, Object>> getPrice4ExtSys(String priceType, Map<Long, Map<String, Object>> params) {
        Map<Object, Map<String, Object>> result = new HashMap<>();
        for (Map.Entry<Long, Map<String, Object>> request : params.entrySet()) {
            for (DynamicObject price : Store.get().all("cal_costprice")) {
                if (priceType.equals(price.getString("pricetype")) && fits(price, request.getValue())) {
                    Map<String, Object> answer = new HashMap<>(2);
                    answer.put("price", price.getBigDecimal("price"));
                    answer.put("currency", price.getLong("currency"));
                    result.put(request.getKey(), answer);
                    break;
                }
            }
        }
        return result;
    }

    private static boolean fits(DynamicObject price, Map<String, Object> values) {
        for (String field : price.rawValues().keySet()) {
            if ("id".equals(field) || "pricetype".equals(field) || "price".equals(field) || "currency".equals(field)) {
                continue;
            }
            if (!Query.same(price.get(field), values.get(field))) {
                return false;
            }
        }
        return true;
    }
}
