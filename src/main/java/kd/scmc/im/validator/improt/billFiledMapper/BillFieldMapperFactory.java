package kd.scmc.im.validator.improt.billFiledMapper;

/**
 * 按单据标识取字段映射：直接调拨单的库存组织为调出组织，形态转换类单据另有子分录物料
 */
public class BillFieldMapperFactory {

    public static BillFieldMapper getBillFieldMapper(String billKey) {
        switch (billKey) {
            case "im_transdirbill":
                return new BillFieldMapper("outorg", "material", null);
            case "im_assembbill":
            case "im_disassemblebill":
            case "im_adjustbill":
                return new BillFieldMapper("org", "material", new BillFieldMapper("org", "material1", null));
            default:
                return new BillFieldMapper("org", "material", null);
        }
    }
}
