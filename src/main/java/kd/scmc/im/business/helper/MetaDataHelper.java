/*
 * Answers two kinds of metadata question. Whether an app is deployed is a check that
 * bos_devportal_bizapp has a record with that app number. Whether a field exists is checked
 * against an entity type, either among its own properties or on a named entry.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 元数据帮助类：字段是否存在、业务应用是否部署
 */
public class MetaDataHelper {

    /** 业务应用实体 */
    private static final String BIZAPP_ENTITY = "bos_devportal_bizapp";

    /** 存货核算应用 */
    private static final String APP_CAL = "cal";

    /** 应付应用 */
    private static final String APP_AP = "ap";

    private MetaDataHelper() {
    }

    /**
     * 存货核算应用是否已部署
     */
    public static boolean isBizAppExistCal() {
        return isBizAppExist(APP_CAL);
    }

    /**
     * 应付应用是否已部署
     */
    public static boolean isBizAppExistAp() {
        return isBizAppExist(APP_AP);
    }

    private static boolean isBizAppExist(String appNumber) {
        // True whenever any record carries that number.
        return QueryServiceHelper.exists(BIZAPP_ENTITY, new QFilter[]{new QFilter("number", "=", appNumber)});
    }

    /**
     * 单据头是否存在该字段
     *
     * @param entityType 实体类型
     * @param fieldKey   字段标识
     */
    public static boolean isExistField(IDataEntityType entityType, String fieldKey) {
        // A null type gives false; only the type's own properties are checked, so a field that
        // sits on an entry does not count here.
        return entityType != null && entityType.getProperties().containsKey(fieldKey);
    }

    /**
     * 分录上是否存在该字段
     *
     * @param entityType 单据实体类型
     * @param entryKey   分录标识
     * @param fieldKey   字段标识
     */
    public static boolean isExistField(MainEntityType entityType, String entryKey, String fieldKey) {
        if (entityType == null) {
            return false;
        }
        IDataEntityProperty property = entityType.findProperty(fieldKey);
        // True only when the found field's parent entity is named entryKey; a field under another
        // entry, or with no parent, gives false.
        return property != null && property.getParent() != null
                && entryKey.equals(property.getParent().getName());
    }
}
