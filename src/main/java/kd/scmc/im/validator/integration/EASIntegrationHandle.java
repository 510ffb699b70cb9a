package kd.scmc.im.validator.integration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.helper.CurrencyHelper;

/**
 * 来源系统EAS的单据集成处理：按单据的库存组织填充结算币别（组织本位币），子类按供应商或客户补充，并处理发票业务类型。
 * 供应商、客户及组织本位币在处理前按单据一次缓存。
 */
public class EASIntegrationHandle {

    private List<String> errorMsg = new ArrayList<String>();

    private Map<Long, DynamicObject> supplierInfo = new HashMap<Long, DynamicObject>();

    private Map<Long, DynamicObject> customerInfo = new HashMap<Long, DynamicObject>();

    private Map<Long, DynamicObject> orgCurrencyInfo = new HashMap<Long, DynamicObject>();

    /** 数据处理填充 整合来源EAS字段与单据属性差异*/
    public List<String> handleIntegrationData(List<DynamicObject> datas, Map<String, String> handleParam) {
        errorMsg.clear();
        cacheInfo(datas);
        // 结算币别属性
        final String settleCurrency = handleParam.get("settleCurrency");
        for (DynamicObject data : datas) {
            DynamicObject org = data.getDynamicObject("org");
            if (org == null) {
                errorMsg.add(String.format(ResManager.loadKDString("“%1$s”类型编号为“%2$s”的单据没有库存组织信息。",
                        "EASIntegrationHandle_0", "scmc-im-opplugin", new Object[0]),
                        data.getDataEntityType().getName(), data.getString("billno")));
                return getErrorMsg();
            }
            final Long orgId = (Long) org.getPkValue();
            if (StringUtils.isNotBlank(settleCurrency)) {
                settlecurrencyHandle(data, orgId, settleCurrency);
            }
            inVoiceBizTypeHandle(data);
        }
        return getErrorMsg();
    }

    private void cacheInfo(List<DynamicObject> datas) {
        Set<Object> supplierIds = new HashSet<>(16);
        Set<Object> customerIds = new HashSet<>(16);
        for (DynamicObject data : datas) {
            DynamicObject supplier = data.containsProperty("supplier") ? data.getDynamicObject("supplier") : null;
            if (supplier != null) {
                supplierIds.add(supplier.getPkValue());
            }
            DynamicObject customer = data.containsProperty("customer") ? data.getDynamicObject("customer") : null;
            if (customer != null) {
                customerIds.add(customer.getPkValue());
            }
            DynamicObject org = data.getDynamicObject("org");
            if (org != null && !orgCurrencyInfo.containsKey((Long) org.getPkValue())) {
                DynamicObject currency = CurrencyHelper.getCurrency((Long) org.getPkValue());
                if (currency != null) {
                    orgCurrencyInfo.put((Long) org.getPkValue(), currency);
                }
            }
        }
        putAll(supplierInfo, supplierIds, "bd_supplier");
        putAll(customerInfo, customerIds, "bd_customer");
    }

    private static void putAll(Map<Long, DynamicObject> info, Set<Object> ids, String entity) {
        if (ids.isEmpty()) {
            return;
        }
        for (DynamicObject obj : BusinessDataServiceHelper.loadFromCache(ids.toArray(), entity).values()) {
            info.put((Long) obj.getPkValue(), obj);
        }
    }

    /**
     * 结算币别取组织本位币
     */
    public void settlecurrencyHandle(DynamicObject data, Long orgId, String settlecurrency) {
        DynamicObject currency = orgCurrencyInfo.get(orgId);
        if (currency == null) {
            setErrorMsg(String.format(ResManager.loadKDString("“%1$s”类型编号为“%2$s”的单据未查询到组织的本位币信息。",
                    "EASIntegrationHandle_5", "scmc-im-opplugin", new Object[0]),
                    data.getDataEntityType().getName(), data.getString("billno")));
            return;
        }
        data.set(settlecurrency, currency);
    }

    /**
     * 发票业务类型，由需要的单据处理
     */
    public void inVoiceBizTypeHandle(DynamicObject data) {
    }

    protected void setErrorMsg(String msg) {
        errorMsg.add(msg);
    }

    protected Map<Long, DynamicObject> getSupplierInfo() {
        return supplierInfo;
    }

    protected Map<Long, DynamicObject> getCustomerInfo() {
        return customerInfo;
    }

    protected Map<Long, DynamicObject> getOrgCurrencyInfo() {
        return orgCurrencyInfo;
    }

    public List<String> getErrorMsg() {
        return new ArrayList<String>(errorMsg);
    }
}
