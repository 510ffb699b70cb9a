package kd.scmc.im.validator.improt;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.pojo.ValidateResult;
import kd.scmc.im.business.pojo.ValidateResultCollection;

/**
 * 单据导入校验器基类：先缓存所有单据的表头、分录数据，再逐张单据做基础资料及数值校验，
 * 不通过的校验结果作为该单据的错误信息。子类按需重写各环节，须调用父类方法。
 */
public abstract class AbstractBillImptValidator extends AbstractValidator {

    protected static final String ENTRY_KEY = "billentry";

    @Override
    public void validate() {
        try (TraceSpan span = Tracer.create("AbstractBillImptValidator", "validate")) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject billObj = dataEntity.getDataEntity();
                cacheHeadData(billObj);
                for (DynamicObject entryObj : billObj.getDynamicObjectCollection(ENTRY_KEY)) {
                    cacheEntryData(billObj, entryObj);
                }
            }
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject billObj = dataEntity.getDataEntity();
                ValidateResultCollection validateResults = new ValidateResultCollection();
                checkF7(billObj, validateResults);
                for (DynamicObject entryObj : billObj.getDynamicObjectCollection(ENTRY_KEY)) {
                    checkEntryF7(billObj, entryObj, validateResults);
                    checkEntryNumeric(billObj, entryObj, validateResults);
                }
                addErrorMessages(dataEntity, validateResults);
            }
        }
    }

    private void addErrorMessages(ExtendedDataEntity dataEntity, ValidateResultCollection validateResults) {
        for (Map.Entry<String, List<ValidateResult>> billResults : validateResults.getValidateResults().entrySet()) {
            for (ValidateResult validateResult : billResults.getValue()) {
                if (!validateResult.getIsVaild()) {
                    addErrorMessage(dataEntity, validateResult.getValResult());
                }
            }
        }
    }

    /**
     * 单据标识，用于取单据的字段映射
     */
    protected String getBillKey() {
        return getEntityKey();
    }

    /**
     * 缓存表头数据
     */
    protected void cacheHeadData(DynamicObject billObj) {
    }

    /**
     * 缓存分录数据
     */
    protected void cacheEntryData(DynamicObject billObj, DynamicObject entryObj) {
    }

    /**
     * 表头基础资料校验
     */
    protected void checkF7(DynamicObject billObj, ValidateResultCollection validateResults) {
    }

    /**
     * 分录基础资料校验
     */
    protected void checkEntryF7(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults) {
    }

    /**
     * 分录数值校验
     */
    protected void checkEntryNumeric(DynamicObject billObj, DynamicObject entryObj,
            ValidateResultCollection validateResults) {
    }
}
