/*
 * Routes a batch of bills to NC integration handling by the entity name of the first bill.
 * Purchase-in and sales-out bills get their rate table written into the field exratetable, and any
 * other form yields an empty message list. A new handler is built per call, so no rate-table cache
 * survives between calls.
 */
package kd.scmc.im.validator.integration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** 与NC系统集成接口*/
public class NCIntegrationUnit{

    public static List<String> handle(List<DynamicObject> datas){
        // The whole batch is taken to share the first bill's form, and the batch must not be empty
        // because its first element is read.
        final String formId = datas.get(0).getDataEntityType().getName();
        List<String> result =  new ArrayList<String>();
        NCIntegrationHandle ncIntegrationHandle = null;
        Map<String, String> param =  new HashMap<String, String>(10);
        switch(formId){
            case "im_purinbill":
            case "im_saloutbill":
                param.put("exRateTable", "exratetable");
                ncIntegrationHandle = new NCIntegrationHandle();
                result = ncIntegrationHandle.handleIntegrationData(datas, param);
                break;
            default:
                break;
        }
        return result;
    }

}
