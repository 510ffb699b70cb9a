/*
 * Applies the warehouse setup material range to the unqualified warehouse field, with the same
 * empty-scope choice as its parent.
 */
package kd.scmc.im.business.helper.datactrl;

/**
 * 不合格品仓库的物料范围
 */
public class UnQualifiedMaterielScopeResultHandle extends MaterielScopeResultHandle {

    public UnQualifiedMaterielScopeResultHandle(boolean emptyScopeLimit) {
        super(emptyScopeLimit);
    }

    @Override
    public String getWarehouseKey() {
        return "unqualifiedwarehouse";
    }
}
