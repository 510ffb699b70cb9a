package kd.scmc.im.validator.improt.billFiledMapper;

/**
 * 单据导入校验用到的字段标识：库存组织、物料，以及子分录的字段映射
 */
public class BillFieldMapper {

    private final String invOrgKey;

    private final String materialKey;

    private final BillFieldMapper subEntryBillFiledMapper;

    public BillFieldMapper(String invOrgKey, String materialKey, BillFieldMapper subEntryBillFiledMapper) {
        this.invOrgKey = invOrgKey;
        this.materialKey = materialKey;
        this.subEntryBillFiledMapper = subEntryBillFiledMapper;
    }

    public String getInvOrgKey() {
        return invOrgKey;
    }

    public String getMaterialKey() {
        return materialKey;
    }

    public boolean hasSubEntry() {
        return subEntryBillFiledMapper != null;
    }

    public BillFieldMapper getSubEntryBillFiledMapper() {
        return subEntryBillFiledMapper;
    }
}
