/*
 * Reports a parameter as on when the given parameter entity holds a record with that number and
 * enable set true; no such record means false.
 */
package kd.scmc.im.business.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 系统调用参数帮助类（系统间调用配置、供应链应用级参数）
 */
public class SystemCallParamHelper {

    private SystemCallParamHelper() {
    }

    /**
     * 参数是否启用
     *
     * @param paramEntity 参数实体，如 sbs_intersystemcallconf
     * @param number      参数编码，如 KC0001
     */
    public static boolean isEnable(String paramEntity, String number) {
        return QueryServiceHelper.exists(paramEntity,
                new QFilter[]{new QFilter("number", "=", number), new QFilter("enable", "=", Boolean.TRUE)});
    }
}
