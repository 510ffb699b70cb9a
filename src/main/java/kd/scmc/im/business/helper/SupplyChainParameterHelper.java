/*
 * Checks supply chain app-level parameters by number against sbs_scmcapplevelparam through
 * SystemCallParamHelper.isEnable; getEnableScmParam and isEnableScmParam return the same answer.
 */
package kd.scmc.im.business.helper;

/**
 * 供应链应用级参数（sbs_scmcapplevelparam）帮助类
 */
public class SupplyChainParameterHelper {

    /** 供应链应用级参数实体 */
    private static final String SCM_PARAM_ENTITY = "sbs_scmcapplevelparam";

    private SupplyChainParameterHelper() {
    }

    /**
     * 供应链参数是否启用
     *
     * @param number 参数编码，如 INV0004、INV0008
     */
    public static boolean getEnableScmParam(String number) {
        return SystemCallParamHelper.isEnable(SCM_PARAM_ENTITY, number);
    }

    /**
     * 供应链参数是否启用
     *
     * @param number 参数编码，如 INV0014
     */
    public static boolean isEnableScmParam(String number) {
        return getEnableScmParam(number);
    }
}
