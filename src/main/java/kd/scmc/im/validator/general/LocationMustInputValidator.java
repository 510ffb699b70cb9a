/*
 * Checks the location field on each billentry row against the row's warehouse. If the warehouse
 * has isopenlocation set, a location is required; if not, none may be entered. The constructor
 * supplies both field keys, and the display names for messages come from the metadata of
 * entityKey. The row positions found are reported in at most two messages per bill.
 */
package kd.scmc.im.validator.general;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 *
 * <p>仓位必录性校验</p>
 *
 */
public class LocationMustInputValidator extends AbstractValidator {
    /**
     * 前台传入WarehouseProp仓库字段标识
     */
    private String warehouse;
    /**
     * 前台传入LocationProp字段标识
     */
    private String location;

    /**
     * These keys are used both as property names on the billentry rows and for the metadata lookup
     * that gives their display names.
     */
    @SdkDeprecated
    public LocationMustInputValidator(String warehouse, String location) {
        this.warehouse = warehouse;
        this.location = location;
    }

    @Override
    public void validate() {
        // The loop runs inside a trace span that the try-with-resources closes even if a check
        // throws.
        try (TraceSpan span = Tracer.create("LocationMustInputValidator", "validate")) {
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                checkLocation(dataEntity);
            }
        }

    }

    private void checkLocation(ExtendedDataEntity entity) {
        DynamicObject invBill = entity.getDataEntity();
        // 单据分录
        DynamicObjectCollection col = invBill.getDynamicObjectCollection("billentry");

        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(this.entityKey);
        IDataEntityProperty warehouseProperty = dataEntityType.findProperty(this.warehouse);
        IDataEntityProperty locationProperty = dataEntityType.findProperty(this.location);

        List<Integer> missingLocList = new ArrayList<>(col.size());
        Set<Integer> errLocSet = new HashSet<>(col.size());
        // seq is incremented before any skip, so it is the row's 1-based position. Example: a row
        // with no warehouse, then a row whose warehouse has no locations but which has a location,
        // gives errLocSet {2}.
        int seq = 0;
        for (DynamicObject dym : col) {
            seq++;
            DynamicObject Wh = dym.getDynamicObject(this.warehouse);
            // 不存在仓库直接continue
            if (CommonUtils.isNull(Wh)) {
                continue;
            }
            boolean isOpenLocation = Wh.getBoolean("isopenlocation");
            DynamicObject loc = dym.getDynamicObject(this.location);
            // A warehouse without locations that still has a location entered is an error; one
            // with no location passes.
            if (!isOpenLocation) {
                if (loc != null) {
                    errLocSet.add(seq);
                }
                continue;
            }
            // 启用仓位但未录入仓位
            if (CommonUtils.isNull(loc)) {
                // The warehouse has locations enabled but the row has none, so its position is
                // recorded as missing.
                missingLocList.add(seq);
            }
        }
        String warehouseName = warehouseProperty == null ? null : warehouseProperty.getDisplayName().getLocaleValue();
        String locationName = locationProperty == null ? null : locationProperty.getDisplayName().getLocaleValue();
        // 没录入仓位
        if (missingLocList.size() > 0) {
            // Error texts come from InvBillErrorCode codes, filled with the positions and the two
            // field display names.
            String tip = CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getCONFIRM_ENTRY_LOACTION(), missingLocList,
                warehouseName, locationName);
            addErrorMessage(entity, tip);
        }
        // 录入了仓位
        if (errLocSet.size() > 0) {
            String tip = CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getCONFIRM_ENTRY_NO_LOACTION(),
                errLocSet, warehouseName, locationName);
            addErrorMessage(entity, tip);
        }

    }

}
