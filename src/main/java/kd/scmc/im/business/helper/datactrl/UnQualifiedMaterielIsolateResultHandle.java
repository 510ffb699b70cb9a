/*
 * Applies the operator group material range to the unqualified warehouse field of each row.
 */
package kd.scmc.im.business.helper.datactrl;

/**
 * 不合格品仓库的库管员（组）物料管理范围
 */
public class UnQualifiedMaterielIsolateResultHandle extends MaterielIsolateResultHandle {

    @Override
    public String getWarehouseKey() {
        return "unqualifiedwarehouse";
    }
}
