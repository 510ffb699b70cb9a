/*
 * Builds inventory bill error codes, each pairing a fixed code string with a message loaded under
 * this project. These are instance methods, so callers need an instance, and each call returns a
 * new ErrorCode. Messages with %1$s to %3$s take their arguments in that order, and messages with
 * a plain %s take one.
 */
package kd.scmc.im.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 库存单据错误码，提示信息中的 %s 按顺序填入参数
 */
public class InvBillErrorCode {

    /**
     * The resource project under which every message key here is looked up.
     */
    private static final String PROJECT = "scmc-im-business";

    /**
     * 启用仓位管理的仓库未录入仓位；参数：行号集合、仓库字段名、仓位字段名
     */
    public ErrorCode getCONFIRM_ENTRY_LOACTION() {
        // With arguments ("2,3", warehouse label, location label), the text names rows 2,3 and
        // both field labels.
        return new ErrorCode("CONFIRM_ENTRY_LOACTION", ResManager.loadKDString(
                "分录行%1$s的“%2$s”启用了仓位管理，请录入“%3$s”。", "InvBillErrorCode_0", PROJECT));
    }

    /**
     * 未启用仓位管理的仓库录入了仓位；参数：行号集合、仓库字段名、仓位字段名
     */
    public ErrorCode getCONFIRM_ENTRY_NO_LOACTION() {
        return new ErrorCode("CONFIRM_ENTRY_NO_LOACTION", ResManager.loadKDString(
                "分录行%1$s的“%2$s”未启用仓位管理，不能录入“%3$s”。", "InvBillErrorCode_1", PROJECT));
    }

    /**
     * 调出、调入的仓库等维度完全相同；参数：行号
     */
    public ErrorCode getERROR_TRANSINOUT_WAREHOUSE() {
        // Takes a single row number, not a set of rows.
        return new ErrorCode("ERROR_TRANSINOUT_WAREHOUSE", ResManager.loadKDString(
                "分录第%s行的调出与调入的仓库、货主、库存状态、保管者及项目均相同，请修改。", "InvBillErrorCode_2", PROJECT));
    }

    /**
     * 调拨申请的调出、调入仓库和货主相同；参数：行号集合
     */
    public ErrorCode getERROR_TRANSAPPLY_WAREHOUSE() {
        return new ErrorCode("ERROR_TRANSAPPLY_WAREHOUSE", ResManager.loadKDString(
                "分录行%s的调出仓库与调入仓库、调出货主与调入货主均相同，请修改。", "InvBillErrorCode_3", PROJECT));
    }

    /**
     * 跨组织调拨的调出、调入组织相同；参数：行号集合
     */
    public ErrorCode getERROR_TRANSINOUT_ORG() {
        return new ErrorCode("ERROR_TRANSINOUT_ORG", ResManager.loadKDString(
                "分录行%s的调出组织与调入组织相同，跨组织调拨请选择不同的组织。", "InvBillErrorCode_4", PROJECT));
    }

    /**
     * 金额超过最大值
     */
    public ErrorCode getERROR_MAX_AMOUNT() {
        // The message has no placeholders, so it should be formatted with no arguments.
        return new ErrorCode("ERROR_MAX_AMOUNT", ResManager.loadKDString(
                "金额超出允许的最大值，请检查。", "InvBillErrorCode_5", PROJECT));
    }

    /**
     * 物料无基本单位
     */
    public ErrorCode getERROR_MATERIAL_BASEUNIT() {
        return new ErrorCode("ERROR_MATERIAL_BASEUNIT", ResManager.loadKDString(
                "物料未设置基本单位，请检查物料。", "InvBillErrorCode_6", PROJECT));
    }

    /**
     * 组织的仓库未创建仓库设置；参数：组织名称、仓库名称
     */
    public ErrorCode getERROR_WAREHOUSESET_NOTEXIT() {
        // The org name fills %1$s and the warehouse name fills %2$s.
        return new ErrorCode("ERROR_WAREHOUSESET_NOTEXIT", ResManager.loadKDString(
                "库存组织“%1$s”的仓库“%2$s”未创建仓库设置，请检查。", "InvBillErrorCode_7", PROJECT));
    }
}
