/*
 * Fills the exchange-rate table field of each bill from its inventory organization and collects
 * localized error messages along the way. handleIntegrationData reads the target field name from
 * the parameter map and looks up each organization's table through CurrencyHelper. It caches each
 * table by organization id in orgRateTableInfo, which lives as long as the instance, so repeated
 * calls on one object reuse earlier lookups. errorMsg is reset at the start of each call and is
 * handed out only as a copy by getErrorMsg.
 */
package kd.scmc.im.validator.integration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scmc.im.business.helper.CurrencyHelper;

public class NCIntegrationHandle{

    private List<String> errorMsg =  new ArrayList<String>();

    /**
     * Rate tables keyed by organization id; only tables that were found are stored, and the map is
     * never cleared.
     */
    private Map<Long, DynamicObject> orgRateTableInfo =  new HashMap<Long, DynamicObject>();

    /** 数据处理填充 整合来源NC字段与单据属性差异*/
    public List<String> handleIntegrationData(List<DynamicObject> datas, Map<String, String> handleParam) {
        // Only the message list is reset here, so the returned messages belong to this call while
        // cached tables carry over.
        errorMsg.clear();
        // 汇率表属性
        final String exRateTable = handleParam.get("exRateTable");
        // Without a target field name nothing is written and the just-cleared, empty list is
        // returned.
        if(StringUtils.isBlank(exRateTable)) {
            return getErrorMsg();
        }
        // 遍历处理每张单据
        for (DynamicObject data : datas) {
            DynamicObject org = data.getDynamicObject("org");
            if(org == null) {
                errorMsg.add(String.format(
                ResManager.loadKDString(
                "“%1$s”类型编号为“%2$s”的单据没有库存组织信息。",
                "EASIntegrationHandle_0",
                "scmc-im-opplugin",
                new Object[0]),
                data.getDataEntityType().getName(),
                data.getString("billno")));
                // A bill without an organization stops the whole batch, so later bills are neither
                // checked nor filled.
                return getErrorMsg();
            }
            final Long orgId = (Long) data.getDynamicObject("org").getPkValue();
            // 汇率表
            DynamicObject rateTable = orgRateTableInfo.get(orgId);
            if(null == rateTable) {
                rateTable = CurrencyHelper.getExRateTable(orgId);
                if(rateTable == null) {
                    errorMsg.add(String.format(
                        ResManager.loadKDString(
                                    "“%1$s”类型编号为“%2$s”的单据未查询到组织的汇率表信息。",
                                    "EASIntegrationHandle_7",
                                    "scmc-im-opplugin",
                                    new Object[0]),
                                    data.getDataEntityType().getName(),
                                    data.getString("billno")));
                    // A missing table only skips this bill and is not cached, so the next bill of
                    // the same organization queries again; three bills of one organization with a
                    // table trigger one lookup.
                    continue;
                }
                orgRateTableInfo.put(orgId, rateTable);
            }
            // 汇率表
            data.set(exRateTable, orgRateTableInfo.get(orgId));
        }
        return getErrorMsg();
    }

    public List<String> getErrorMsg(){
        // Callers get a copy, so changing it does not touch the handler's own list.
        return new ArrayList<String>(errorMsg);
    }

}
