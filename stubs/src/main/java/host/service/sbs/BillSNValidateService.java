// Stand-in for the serial-number app (not the real one): checks the serial numbers entered on
// bill entries (sntext_tag, comma-separated) against the entry's base quantity and against the
// store's sbs_billsnrelation records of other bills of the same type. Messages by bill pk.
package host.service.sbs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Query;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BillSNValidateService {
    public static Map<Object, List<String>> validateBillSN(String billType, String operateKey, DynamicObject[] bills) {
        Map<Object, List<String>> result = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            List<String> messages = new ArrayList<>();
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                DynamicObject material = entry.getDynamicObject("material");
                if (material == null || !material.getBoolean("enableserial")) {
                    continue;
                }
                List<String> sns = new ArrayList<>();
                for (String sn : entry.getString("sntext_tag").split(",")) {
                    if (!sn.trim().isEmpty()) {
                        sns.add(sn.trim());
                    }
                }
                int baseQty = entry.getBigDecimal("baseqty").intValue();
                if (sns.size() != baseQty) {
                    messages.add("第" + entry.get("seq") + "行：序列号数量" + sns.size() + "与基本数量" + baseQty + "不一致。");
                }
                for (String sn : sns) {
                    for (DynamicObject rel : Query.objects("sbs_billsnrelation", new QFilter("billtype", "=", billType)
                            .and("entryentity.snnumber", "=", sn).toArray())) {
                        if (!Query.same(rel.get("billid"), bill.getPkValue())) {
                            messages.add("第" + entry.get("seq") + "行：序列号" + sn + "已被单据" + rel.get("billid") + "使用。");
                        }
                    }
                }
            }
            if (!messages.isEmpty()) {
                result.computeIfAbsent(bill.getPkValue(), k -> new ArrayList<>()).addAll(messages);
            }
        }
        return result;
    }
}
