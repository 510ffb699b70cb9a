/*
 * Lists bills that may still update inventory or opening balances for the materials in the first
 * data entity's material entries, and adds one check result per returned row to the caller's list.
 * It reads bill-to-field mappings from the dynamic account data source configuration and keeps
 * balance bills and im_initbill. For each such entity it builds one ORM query, filtered by bill
 * status B and the entry materials, plus a three-month cutoff where the entity has bookdate. All
 * queries run together through Algo, and each row becomes a model numbered in reading order.
 */
package kd.scmc.im.validator.midwaylot;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.scmc.im.business.helper.DymAccDSMappingBill;
import kd.scmc.im.business.helper.DymAccDataSourceHelper;
import kd.scmc.im.consts.InvBalanceConst;
import kd.scmc.im.entity.MidwayOpenLotBillCheckModel;

/**
 * 检查更新库存或期初的单据校验器
 * <p>
 * 根据物料查询可能更新库存或期初的单据状态
 * </p>
 */
public class UpdateInvBillCheckValidator extends AbstractBillCheckValidator {

    private static final Log logger = LogFactory.getLog(UpdateInvBillCheckValidator.class);

    /**
     * When true, ids come from the material field and the filter uses the mapped field as given;
     * when false, ids come from materialinfo and the filter uses the mapped field with its
     * .masterid suffix removed.
     */
    private final boolean isAuxpty;

    public UpdateInvBillCheckValidator() {
        this(false);
    }

    public UpdateInvBillCheckValidator(boolean isAuxpty) {
        // Same key that setCheckType writes into each result below.
        super("updateinvbill");
        this.isAuxpty = isAuxpty;
    }

    @Override
    protected void billCheck(List<MidwayOpenLotBillCheckModel> checkModels) {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // Only the first data entity is read.
        DynamicObject formData = dataEntities[0].getDataEntity();
        DynamicObjectCollection materialEntry = formData.getDynamicObjectCollection("materialentryentity");
        if (CollectionUtils.isEmpty(materialEntry)) {
            return;
        }

        // Holds material ids when isAuxpty is true and material inventory info ids otherwise; each
        // kind matches the field the filter compares below.
        Set<Long> materialInfoIds = new HashSet<>(materialEntry.size());
        for (DynamicObject row : materialEntry) {
            if (isAuxpty) {
                // 辅助属性模式：从material字段获取物料ID
                DynamicObject material = row.getDynamicObject("material");
                if (material != null) {
                    materialInfoIds.add(material.getLong("id"));
                }
            } else {
                // 批号模式：从materialinfo字段获取物料信息号ID
                DynamicObject materialInfo = row.getDynamicObject("materialinfo");
                if (materialInfo != null) {
                    materialInfoIds.add(materialInfo.getLong("id"));
                }
            }
        }
        if (materialInfoIds.isEmpty()) {
            return;
        }

        // 获取更新库存相关单据配置
        List<DymAccDSMappingBill> updateBillFromDymAccDS;
        // A failure loading the mapping configuration is logged and stops the check, rather than
        // reporting no bills.
        try {
            updateBillFromDymAccDS = DymAccDataSourceHelper.getUpdateBillFromDymAccDS(true);
        } catch (Exception ex) {
            logger.error("获取更新库存单据配置失败", ex);
            throw ex;
        }

        // 计算3个月前的日期
        Calendar calendar = Calendar.getInstance();
        // The month is shifted first and the time then truncated to midnight; Calendar clamps the
        // day, so a run on the 31st whose target month has 30 days yields the 30th at 00:00.
        calendar.add(Calendar.MONTH, -3);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date threeMonthsAgo = calendar.getTime();

        // 构建单据类型查询条件（特定单据类型的billtype为某值）
        Map<String, String> mdcBillTypeMap = InvBalanceConst.getMdcBillTypeMap();

        // Records which bill entities already have a query, so for a repeated entity only the
        // first mapping is used.
        Set<String> processedBills = new HashSet<>(updateBillFromDymAccDS.size());
        List<OrmInput> inputs = new ArrayList<>(updateBillFromDymAccDS.size());

        // 构建查询输入
        for (DymAccDSMappingBill dymAccDSMappingBill : updateBillFromDymAccDS) {
            // Only entities in the balance bill list or im_initbill are queried; all others are
            // skipped.
            String srcBill = dymAccDSMappingBill.getSrcbill();

            // 检查是否为目标单据类型
            if (!InvBalanceConst.getBalBillList().contains(srcBill)
                    && !"im_initbill".equals(srcBill)) {
                continue;
            }

            // 去重
            if (processedBills.contains(srcBill)) {
                continue;
            }
            processedBills.add(srcBill);

            // The mapping gives each entity's own field names for org and material; an entity
            // without a material field cannot be filtered and is skipped.
            Map<String, String> mapping = dymAccDSMappingBill.getMapping();
            String orgField = mapping.get("org");
            String materialField = mapping.get("material");

            if (StringUtils.isEmpty(materialField)) {
                continue;
            }

            // The select keeps the field from before the suffix is stripped; for example, in lot
            // mode material.masterid filters on material against the collected ids but still
            // selects material.masterid as materialid, while in auxpty mode both use
            // material.masterid.
            String materialSelect = materialField + " as materialid";
            // 批号模式：去掉.masterid后缀，按物料信息号过滤；辅助属性模式：直接过滤物料
            if (!isAuxpty && materialField.endsWith(".masterid")) {
                materialField = materialField.substring(0, materialField.length() - ".masterid".length());
            }

            // 构建查询条件：单据状态B，物料信息号或物料在当前查询范围内
            QFilter filter = new QFilter("billstatus", "=", "B");
            filter.and(materialField, "in", materialInfoIds);

            // 特定单据类型过滤
            if (mdcBillTypeMap.get(srcBill) != null) {
                // Entities listed in the bill type map are further limited to that bill type
                // number.
                filter.and("billtype.number", "=", mdcBillTypeMap.get(srcBill));
            }

            // 业务日期过滤,是3个月
            if (MetadataServiceHelper.getDataEntityType(srcBill).findProperty("bookdate") != null) {
                // Entities without a bookdate property get no date limit.
                filter.and("bookdate", ">=", threeMonthsAgo);
            }

            // Without an org mapping the organization column is the constant 0, which keeps every
            // input's columns aligned.
            String orgSelect = StringUtils.isEmpty(orgField) ? "0 as orgid, " : orgField + ".id as orgid, ";
            // Every input selects the same aliases in the same order, and the entity number is
            // added as a literal so each row shows which entity it came from.
            String selectFields = "id, billno, billstatus, billtype.id as billtypeid, "
                    + "biztype.id as biztypeid, " + orgSelect + materialSelect + ", '" + srcBill + "' as billentity";
            // Each input is named from the class name and the entity number, so the names differ
            // across entities.
            OrmInput input = new OrmInput(UpdateInvBillCheckValidator.class.getName() + "." + srcBill, srcBill,
                    selectFields, filter.toArray());
            inputs.add(input);
        }

        // 如果没有查询条件，直接返回
        if (inputs.isEmpty()) {
            return;
        }

        // 按照单据类型，查询符合条件的业务单据
        int seq = 0;
        // The data set is closed by try-with-resources after all rows are read; sequence numbers
        // start at 1 in reading order.
        try (DataSet ds = Algo.create(UpdateInvBillCheckValidator.class.getName())
                .createDataSet(inputs.toArray(new OrmInput[0]))) {
            for (Row row : ds) {
                seq++;
                MidwayOpenLotBillCheckModel model = new MidwayOpenLotBillCheckModel();
                model.setSeq(String.valueOf(seq));
                model.setBillId(row.getLong("id"));
                model.setBillNo(row.getString("billno"));
                model.setBillStatus(row.getString("billstatus"));
                model.setBillTypeId(row.getLong("billtypeid"));
                model.setBizTypeId(row.getLong("biztypeid"));
                model.setBizOrgId(row.getLong("orgid"));
                model.setMaterialId(row.getLong("materialid"));
                model.setBillEntity(row.getString("billentity"));
                model.setCheckType("updateinvbill");
                checkModels.add(model);
            }
        }
    }
}
