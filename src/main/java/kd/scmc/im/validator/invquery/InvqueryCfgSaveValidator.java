/*
 * Validates an inventory query configuration before it is saved. For each entity being saved,
 * validate runs four checks in a fixed order: processing settings, field mappings, returned fields
 * and, for one use type, the outbound rule. Each check only adds messages through addErrorMessage,
 * so one failure never stops the others and a single save can report many problems. The checks
 * read header fields and the rows of entryentity, and two of them use the metadata of the source
 * bill chosen in srcbillobj to confirm that configured field keys exist.
 */
package kd.scmc.im.validator.invquery;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.im.consts.InvqueryCfgConst;

/** 库存查询配置新增、修改保存校验*/
public class InvqueryCfgSaveValidator extends AbstractValidator{

    /**
     * Runs all four checks for every entity; none returns early, so the order only decides the
     * order of the messages.
     */
    @Override
    public void validate() {
        for (final ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            // 设置参数校验
            this.validSettingParam(extendedDataEntity);
            // 字段映射配置
            this.validMappingField(extendedDataEntity);
            // 返回配置
            this.validReturnField(extendedDataEntity);
            // 单据出库配置校验
            this.validOutRule(extendedDataEntity);
        }
    }

    /** 返回配置校验*/
    private void validReturnField(final ExtendedDataEntity extendedDataEntity) {
        // A return column whose key contains no dot is treated as a header field, as the error
        // text states, and header fields may not be marked for update. For example, a returncol of
        // qty with update ticked is rejected, while billentry.qty passes. Rows with an empty
        // return column are skipped.
        final DynamicObject invCfg = extendedDataEntity.getDataEntity();
        final DynamicObjectCollection entries = invCfg.getDynamicObjectCollection("entryentity");
        for(final DynamicObject entry : entries) {
            final String returnCol = entry.getString("returncol");
            final String returnColNo = entry.getString("returncolno");
            if(StringUtils.isNotEmpty(returnCol) && !returnCol.contains(".")) {
                Boolean update = entry.getBoolean("update");
                if(update) {
                    // One message is added per offending row, naming returncolno, the column's
                    // display number, rather than its key.
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString(
                                                                                                                                    "关联返回单据字段“{0}”映射配置错误，不允许将库存字段返回单据头。",
                                                                                                                                    "InvqueryCfgSaveValidator_10",
                                                                                                                                    "scmc-im-opplugin",
                                                                                                                                    new Object[]{returnColNo}));
                }
            }
        }
    }

    /** 设置参数校验*/
    private void validSettingParam(final ExtendedDataEntity extendedDataEntity) {
        // The header settings are read once, and each rule below adds its own message, so a plugin
        // setup missing both values gets two errors.
        final DynamicObject invCfg = extendedDataEntity.getDataEntity();
        final String dealType = invCfg.getString("dealtype");
        final String actionId = invCfg.getString("actionid");
        final String pluginName = invCfg.getString("pluginname");
        // Plugin name and close-callback action are required only when the processing type is
        // plugindeal; other types skip both checks.
        if("plugindeal".equals(dealType)) {
            if(StringUtils.isBlank(pluginName)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString(
                                                                                                                                                                            "请录入返回处理插件。",
                                                                                                                                                                            "InvqueryCfgSaveValidator_0",
                                                                                                                                                                            "scmc-im-opplugin",
                                                                                                                                                                            new Object[0]));
            }
            if(StringUtils.isBlank(actionId)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString(
                                                                                                                                                                        "请录入关闭回调参数。",
                                                                                                                                                                        "InvqueryCfgSaveValidator_1",
                                                                                                                                                                        "scmc-im-opplugin",
                                                                                                                                                                        new Object[0]));
            }
        }
        final String notUpdateKey = invCfg.getString("entrynoupdatefieldkey");
        // The key is checked against the entity type of the source bill, found by the number of
        // srcbillobj; with a blank key or no source bill nothing is checked.
        if(StringUtils.isNotBlank(notUpdateKey) && invCfg.getDynamicObject("srcbillobj") != null) {
            final String billEntity = invCfg.getDynamicObject("srcbillobj").getString("number");
            // A null from findProperty means the key names no field of that bill.
            IDataEntityProperty property = MetadataServiceHelper.getDataEntityType(billEntity).findProperty(notUpdateKey);
            if(property == null) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString(
                                                                                                                                                                        "“不更新库存字段标识”在单据中不存在，请检查配置。",
                                                                                                                                                                        "InvqueryCfgSaveValidator_11",
                                                                                                                                                                        "scmc-im-opplugin",
                                                                                                                                                                        new Object[0]));
            }
        }
        // 校验需求类型配置
        final String requireTypeKey = invCfg.getString("requiretypekey");
        // The same existence check for the requirement-type field key, reported with its own
        // message.
        if (StringUtils.isNotBlank(requireTypeKey) && invCfg.getDynamicObject("srcbillobj") != null) {
            final String billEntity = invCfg.getDynamicObject("srcbillobj").getString("number");
            IDataEntityProperty property = MetadataServiceHelper.getDataEntityType(billEntity).findProperty(requireTypeKey);
            if (property == null) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString(
                                                                                "“需求类型字段标识”在单据中不存在，请检查配置。",
                                                                                "SBS-E-255717",
                                                                                "scmc-im-opplugin",
                                                                                new Object[0]));
            }
        }
    }

    /** 字段映射配置检验*/
    private void validMappingField(final ExtendedDataEntity extendedDataEntity) {
        // One pass over the rows collects header-mapping errors per row and whether any row
        // returns a stock quantity.
        final DynamicObject invCfg = extendedDataEntity.getDataEntity();
        final DynamicObjectCollection entries = invCfg.getDynamicObjectCollection("entryentity");
        final String returnType = invCfg.getString("returntype");
        boolean isQtyCfgMaping = false;
        for(final DynamicObject entry : entries) {
            final String srcbillcol = entry.getString("srcbillcol");
            final String srcbillcolNo = entry.getString("srcbillcolno");
            final String invaccCol = entry.getString("invacccol");
            Boolean update = entry.getBoolean("update");
            // A row counts as a quantity mapping only if it is marked for update and maps avbqty
            // or qty; a quantity row without update does not count.
            if (update && ("avbqty".equals(invaccCol) || "qty".equals(invaccCol))) {
                isQtyCfgMaping = true;
            }
            // As in validReturnField, a source column without a dot is treated as a header field,
            // and such a row may be neither updated nor used for matching. For example, a
            // srcbillcol of qty with match ticked is rejected even if update is off.
            if(StringUtils.isNotEmpty(srcbillcol) && !srcbillcol.contains(".")) {
                Boolean match = entry.getBoolean("match");
                if(update || match){
                    // The message is filled by String.format with srcbillcolNo, the column's
                    // display number.
                    this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString(
                                                                                                                                                                                                    "“%s”字段映射配置错误，无法将库存字段返回单据头。",
                                                                                                                                                                                                    "InvqueryCfgSaveValidator_3",
                                                                                                                                                                                                    "scmc-im-opplugin",
                                                                                                                                                                                                    new Object[0]
                                                                                                                                                                                                    ), srcbillcolNo));
                }
            }
        }
        // The quantity mapping is required unless returntype holds the text "null"; an unset
        // returntype does not exempt the configuration, because "null".equals(null) is false.
        if (!isQtyCfgMaping&&!"null".equals(returnType)) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString(
                                                                                                                                            "未配置“可用量（库存单位）”或“库存量（库存单位）”返回单据。",
                                                                                                                                            "SBS-E-368542",
                                                                                                                                            "scmc-im-opplugin",
                                                                                                                                            new Object[0]));
        }
    }

    /** 出库规则配置校验*/
    private void validOutRule(final ExtendedDataEntity data) {
        // Applies only to configurations whose usetype is B; every other use type passes without
        // these checks.
        final DynamicObject invCfg = data.getDataEntity();
        String useType = invCfg.getString("usetype");
        if (!"B".equals(useType)) {
            return;
        }
        final DynamicObjectCollection entries = invCfg.getDynamicObjectCollection("entryentity");
        // 库存单位数量字段映射有且只能设置‘可用量、库存量’其中1个
        List<String> qtyFields =  new ArrayList<String>(9);
        boolean isConfigMaterial = false;
        boolean isConfigInvOrg = false;
        for(final DynamicObject entry : entries) {
            String invaccCol = entry.getString("invacccol");
            // Rows are classified by invacccol in this order, so a material or organization row is
            // never counted as a quantity row.
            if("material".equals(invaccCol)) {
                isConfigMaterial = true;
                // The material row must be both a query condition and returned to the bill; one
                // message is added for each material row that misses either.
                if(!entry.getBoolean("qfilter") ||!entry.getBoolean("update")) {
                    this.addErrorMessage(data, ResManager.loadKDString(
                                                                                                                                                            "“物料”字段必须设为“查询条件”及“返回单据”。",
                                                                                                                                                            "InvqueryCfgSaveValidator_4",
                                                                                                                                                            "scmc-im-opplugin",
                                                                                                                                                            new Object[0]));
                }
            }
            else if("org".equals(invaccCol)) {
                // The organization row only has to be a query condition; whether it is returned to
                // the bill is not checked.
                isConfigInvOrg = true;
                if(!entry.getBoolean("qfilter")) {
                    this.addErrorMessage(data, ResManager.loadKDString(
                                                                                                                                                                    "“库存组织”字段必须设为“查询条件”。",
                                                                                                                                                                    "InvqueryCfgSaveValidator_5",
                                                                                                                                                                    "scmc-im-opplugin",
                                                                                                                                                                    new Object[0]));
                }
            }
            else if(InvqueryCfgConst.OUTRULEQTYFIELDS.contains(invaccCol)) {
                qtyFields.add(invaccCol);
            }
            // This rule covers every row, including material and organization rows: a field may
            // not be both a filter and an outbound priority. The message reports the row's seq, so
            // the third row is reported as row 3.
            if ((entry.getBoolean("qfilter")) && (entry.getBoolean("fristout"))) {
                this.addErrorMessage(data, String.format(
                                                                                                                                        ResManager.loadKDString(
                                                                                                                                                                "第%s行，不允许同时设置为“查询条件”与“优先出库”。",
                                                                                                                                                                "InvqueryCfgSaveValidator_6",
                                                                                                                                                                "scmc-im-opplugin",
                                                                                                                                                                new Object[0]
                                                                                                                                                                ),
                                                                                                                                        entry.getInt("seq")));
            }
        }
        // Presence is checked only after the loop, so an empty entry table yields the material,
        // organization and quantity messages together.
        if(!isConfigMaterial) {
            this.addErrorMessage(data, ResManager.loadKDString(
                                                                                                                                                                        "请配置“物料”字段。",
                                                                                                                                                                        "InvqueryCfgSaveValidator_7",
                                                                                                                                                                        "scmc-im-opplugin",
                                                                                                                                                                        new Object[0]));

        }
        if(!isConfigInvOrg) {
            // 未配置'库存组织'字段
            this.addErrorMessage(data, ResManager.loadKDString(
                                                                                                                                                                        "请配置“库存组织”字段。",
                                                                                                                                                                        "InvqueryCfgSaveValidator_8",
                                                                                                                                                                        "scmc-im-opplugin",
                                                                                                                                                                        new Object[0]));
        }
        // 库存单位数量字段映射有且只能设置‘可用量、库存量’其中1个
        if (qtyFields.size() != 1) {
            // Exactly one quantity row is allowed: no quantity row gives a size of 0, and two
            // quantity rows, even the same field twice, give 2, and both fail.
            this.addErrorMessage(data, ResManager.loadKDString(
                                                                                                                                                                                "库存单位数量字段映射有且只能设置‘可用量、库存量’其中1个。",
                                                                                                                                                                                "InvqueryCfgSaveValidator_9",
                                                                                                                                                                                "scmc-im-opplugin",
                                                                                                                                                                                new Object[0]));

        }
    }

}
