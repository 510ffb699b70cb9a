/*
 * Applies the warehouse setup material range to the qualified warehouse field, with the same
 * empty-scope choice as its parent.
 */
package kd.scmc.im.business.helper.datactrl;

/**
 * 合格品仓库的物料范围
 */
public class QualifiedMaterielScopeResultHandle extends MaterielScopeResultHandle {

    public QualifiedMaterielScopeResultHandle(boolean emptyScopeLimit) {
        super(emptyScopeLimit);
    }

    @Override
    public String getWarehouseKey() {
        return "qualifiedwarehouse";
    }
}
