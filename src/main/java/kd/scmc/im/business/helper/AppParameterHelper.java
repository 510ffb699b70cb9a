/*
 * Reads organisation-level application parameters through ParameterReader's cached batch load,
 * either for one org with a caller-given view type or for many orgs of the app that owns a form.
 * Results are keyed by org id as a string, then by parameter key.
 */
package kd.scmc.im.business.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 应用参数帮助类（组织级参数）
 */
public class AppParameterHelper {

    /** 组织视图 */
    private static final String ORG_VIEW_TYPE = "05";

    /**
     * Private constructor: the class only holds static methods.
     */
    private AppParameterHelper() {
    }

    /**
     * 取一个组织的应用参数值
     *
     * @param appId    应用id
     * @param viewType 视图类型
     * @param orgId    组织id
     * @param key      参数标识
     * @return 参数值，未设置时为空
     */
    public static Object getAppParameter(String appId, String viewType, long orgId, String key) {
        Map<String, Map<String, Object>> params = ParameterReader.loadBatchSystemParameterByOrgFromCache(
                new AppParam(null, appId, viewType, Collections.singletonList(orgId), 0L, 0L));
        // The batch result is keyed by the org id as a string, so the long is converted before
        // lookup; a missing result or org yields null.
        Map<String, Object> orgParams = params == null ? null : params.get(String.valueOf(orgId));
        return orgParams == null ? null : orgParams.get(key);
    }

    /**
     * 按表单所属应用批量取组织的应用参数
     *
     * @param formId 表单标识
     * @param orgIds 组织id
     * @return 组织id字符串 -> 参数标识 -> 参数值；表单无所属应用时为空Map
     */
    public static Map<String, Map<String, Object>> getBatchAppParameterByFormId(String formId, List<Long> orgIds) {
        DynamicObjectCollection formMetas = QueryServiceHelper.query("bos_formmeta", "bizappid",
                new QFilter[]{new QFilter("number", "=", formId)});
        // Only the first bos_formmeta row with this form number is used; no row leaves appId null.
        String appId = formMetas.isEmpty() ? null : formMetas.get(0).getString("bizappid");
        // An empty map is returned instead of calling the reader without an app or without orgs.
        if (appId == null || appId.isEmpty() || orgIds == null || orgIds.isEmpty()) {
            return new HashMap<>(0);
        }
        // Uses the fixed org view type, whereas getAppParameter takes the view type from the
        // caller.
        return ParameterReader.loadBatchSystemParameterByOrgFromCache(
                new AppParam(null, appId, ORG_VIEW_TYPE, orgIds, 0L, 0L));
    }
}
