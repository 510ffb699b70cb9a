package kd.scmc.im.validator.general;

/**
 * 启用日期校验：单据所用的库存组织仓库须已结束初始化
 * <p>
 * The same check as WarehouseUnFinishInitValidator, under the name the submit operations use.
 */
public class StartDateValidator extends WarehouseUnFinishInitValidator {

    /**
     * @param orgField          库存组织字段
     * @param warehouseField    仓库字段
     * @param outOrgField       调出组织字段，为空时取默认
     * @param outWarehouseField 调出仓库字段，为空时取默认
     * @param isOrgInEntry      组织是否在分录上
     */
    public StartDateValidator(String orgField, String warehouseField, String outOrgField, String outWarehouseField,
            boolean isOrgInEntry) {
        super(orgField, warehouseField, outOrgField, outWarehouseField, isOrgInEntry);
    }
}
