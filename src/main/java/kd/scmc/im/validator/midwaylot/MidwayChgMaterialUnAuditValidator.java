/*
 * Blocks unaudit or charge-against of inventory bills when a material they use has a status C
 * change record in im_midwaychg_material dated on or after the bill's audit date. validate makes
 * two passes over the bills. The first gathers material master ids and inventory-info ids from
 * entry rows, and from after-conversion rows for assembly, adjust and disassembly bills;
 * queryInvInfoByMasterAndOrg adds inventory-info ids for direct transfer bills. One query then
 * loads the change records and keeps the latest modify date per id. The second pass flags each
 * bill whose audit date is not after a matching modify date, using isAuditDateBeforeModifyDate.
 */
package kd.scmc.im.validator.midwaylot;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.CollectionUtils;

public class MidwayChgMaterialUnAuditValidator extends AbstractValidator {
    /**
     * Adds the audit date, organization and entry material fields that both passes of validate
     * read; the LinkedHashSet keeps the base properties first and drops duplicates.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> props = new LinkedHashSet<>(super.preparePropertys());
        props.add("auditdate");
        props.add("org"); // 库存组织
        props.add("materialmasterid"); // 物料主数据BOS标识
        props.add("material"); // 物料编码
        props.add("materialmasterid1"); // 转换后：物料主数据BOS标识
        props.add("material1"); // 转换后：物料编码
        return props;
    }

    @Override
    public void validate() {
        try (TraceSpan tracer = Tracer.create("MidwayChgMaterialUnAuditValidator", "validate")) {
            // 0.如果当前单据为空或空集合，则不执行循环，防止throw
            if (this.dataEntities == null || this.dataEntities.length == 0) {
                return;
            }
            // 1.获取实体标识，判断是否为重点处理单据类型
            String formId = this.dataEntities[0].getDataEntity().getDataEntityType().getName();
            boolean isTransDirBill = "im_transdirbill".equals(formId); // 直接调拨单
            boolean isTransformBill = "im_assembbill".equals(formId)
                    || "im_adjustbill".equals(formId)
                    || "im_disassemblebill".equals(formId);

            // 2.初始化变量，缓存待处理数据
            // 用于存储当前单据所有分录的物料主数据BOS标识和物料编码，以及最小审核日期
            Set<Long> materialMasterIds = new HashSet<>(16);
            Set<Long> materialInvInfoIds = new HashSet<>(16);
            // Earliest audit date across all bills; it bounds the change-record query from below,
            // while the exact per-bill comparison happens in the second pass.
            Date minAuditDate = null;

            // 用于直接调拨单的物料主数据BOS标识+组织，获取物料编码
            Map<Long, Set<Long>> transDirMasterOrgMap = new HashMap<>(16);

            // 3.第一次遍历实体，获取待处理数据
            for (ExtendedDataEntity entity : this.dataEntities) {
                DynamicObject billEntity = entity.getDataEntity();
                Date auditDate = billEntity.getDate("auditdate");
                // Bills without an audit date do not move the minimum; if no bill has one,
                // minAuditDate stays null and the query gets no date bound.
                if (auditDate != null && (minAuditDate == null || auditDate.before(minAuditDate))) {
                    minAuditDate = auditDate;
                }
                Long billOrgId = billEntity.getLong("org.id");
                DynamicObjectCollection entryRows = billEntity.getDynamicObjectCollection("billentry");
                if (entryRows == null || entryRows.isEmpty()) {
                    continue;
                }
                for (DynamicObject row : entryRows) {
                    DynamicObject materialMaster = row.getDynamicObject("materialmasterid");
                    Long masterId = materialMaster != null ? materialMaster.getLong("id") : null;
                    if (masterId != null && masterId > 0L) {
                        materialMasterIds.add(masterId);
                    }
                    DynamicObject materialInfo = row.getDynamicObject("material");
                    if (materialInfo != null) {
                        materialInvInfoIds.add(materialInfo.getLong("id"));
                    }

                    // 直接调拨单的物料主数据BOS标识+组织，获取物料编码
                    if (isTransDirBill && masterId != null && masterId > 0L
                            && billOrgId != null && billOrgId > 0L) {
                        // Groups organizations per master id, e.g. master 101 used in bills of
                        // orgs 7 and 9 gives {101=[7,9]}, so queryInvInfoByMasterAndOrg can
                        // resolve an inventory-info id per master and organization pair.
                        transDirMasterOrgMap
                                .computeIfAbsent(masterId, k -> new HashSet<>())
                                .add(billOrgId);
                    }

                    // 转换后：物料主数据BOS标识，获取物料编码
                    if (isTransformBill) {
                        DynamicObjectCollection afterEntries = row.getDynamicObjectCollection("afterentity");
                        if (afterEntries == null || afterEntries.isEmpty()) {
                            // This continue only moves to the next entry row; the row's own master
                            // and inventory-info ids were already collected above.
                            continue;
                        }
                        for (DynamicObject afterRow : afterEntries) {
                            DynamicObject afterMasterObj = afterRow.getDynamicObject("materialmasterid1");
                            Long afterMasterId = afterMasterObj != null ? afterMasterObj.getLong("id") : null;
                            if (afterMasterId != null && afterMasterId > 0L) {
                                materialMasterIds.add(afterMasterId);
                            }
                            DynamicObject afterMaterialInfo = afterRow.getDynamicObject("material1");
                            if (afterMaterialInfo != null) {
                                materialInvInfoIds.add(afterMaterialInfo.getLong("id"));
                            }
                        }
                    }
                }
            }

            // 4.如果是直接调拨单，按物料主数据BOS标识、库存组织，获取物料编码
            Map<String, Long> transDirInvInfoMap = new HashMap<>(16);
            if (isTransDirBill && !transDirMasterOrgMap.isEmpty()) {
                // Must run before the emptiness check and the change query, because it adds the
                // resolved inventory-info ids to materialInvInfoIds and so to the query filter.
                queryInvInfoByMasterAndOrg(transDirMasterOrgMap, transDirInvInfoMap, materialInvInfoIds);
            }

            // 5.如果物料主数据BOS标识和物料编码都为空，则不执行下一步操作
            if (materialMasterIds.isEmpty() && materialInvInfoIds.isEmpty()) {
                return;
            }

            // 6.查询中途修改记录
            // a.构建查询条件：物料状态为C、物料主数据BOS标识或物料编码在待处理数据中、修改日期不早于最小审核日期
            QFilter statusFilter = new QFilter("materialstatus", "=", "C");
            if (minAuditDate != null) {
                // A record changed before the earliest audit date cannot be on or after the audit
                // date of any bill that has one, so such records are filtered out in the query.
                statusFilter = statusFilter.and(new QFilter("modifydate", ">=", minAuditDate));
            }
            List<QFilter> dataFilters = new ArrayList<>(2);
            if (!materialMasterIds.isEmpty()) {
                dataFilters.add(new QFilter("material.id", "in", materialMasterIds));
            }
            if (!materialInvInfoIds.isEmpty()) {
                dataFilters.add(new QFilter("materialinvinfo.id", "in", materialInvInfoIds));
            }

            QFilter dataFilter = null;
            // The two id conditions are ORed so a record matches by either master id or
            // inventory-info id; that result is then ANDed with the status and date filter.
            if (dataFilters.size() == 2) {
                dataFilter = dataFilters.get(0).or(dataFilters.get(1));
            } else if (dataFilters.size() == 1) {
                dataFilter = dataFilters.get(0);
            }

            QFilter finalFilter = dataFilter != null
                    ? statusFilter.and(dataFilter)
                    : statusFilter;

            DynamicObjectCollection chgRecords = QueryServiceHelper.query(
                    "im_midwaychg_material",
                    "id,optype,material.id materialid,materialinvinfo.id invinfoid,modifydate",
                    new QFilter[] { finalFilter });

            if (CollectionUtils.isEmpty(chgRecords)) {
                return;
            }

            // 7.遍历中途修改记录，获取物料主数据BOS标识和物料编码，以及最新修改日期
            Map<Long, Date> auxptyMaterialMap = new HashMap<>(chgRecords.size());
            Map<Long, Date> otherInvInfoMap = new HashMap<>(chgRecords.size());
            for (DynamicObject chgRecord : chgRecords) {
                String optype = chgRecord.getString("optype");
                Date modifyDate = chgRecord.getDate("modifydate");
                // D、H类型操作需对比物料主数据BOS标识
                if ("D".equals(optype) || "H".equals(optype)) {
                    Long matId = chgRecord.getLong("materialid");
                    if (matId != null && matId > 0L) {
                        Date existing = auxptyMaterialMap.get(matId);
                        // A null modify date is stored only while no dated record has been seen
                        // for that id; a later dated record replaces it, and a stored null never
                        // blocks a bill in the second pass.
                        if (existing == null || (modifyDate != null && modifyDate.after(existing))) {
                            // 更新为最新修改日期
                            auxptyMaterialMap.put(matId, modifyDate);
                        }
                    }
                } else {
                    // 其他类型操作需对比物料编码
                    Long invInfoId = chgRecord.getLong("invinfoid");
                    if (invInfoId != null && invInfoId > 0L) {
                        Date existing = otherInvInfoMap.get(invInfoId);
                        if (existing == null || (modifyDate != null && modifyDate.after(existing))) {
                            // 更新为最新修改日期
                            otherInvInfoMap.put(invInfoId, modifyDate);
                        }
                    }
                }
            }

            // Records whose ids are null or not positive are dropped above, so the query can
            // return rows yet leave both maps empty.
            if (auxptyMaterialMap.isEmpty() && otherInvInfoMap.isEmpty()) {
                return;
            }

            // 8.第二次遍历实体，比较审核日期与修改日期，如果审核日期不晚于修改日期，则添加错误信息
            for (ExtendedDataEntity entity : this.dataEntities) {
                DynamicObject billEntity = entity.getDataEntity();
                Date auditDate = billEntity.getDate("auditdate");
                DynamicObjectCollection entryRows = billEntity.getDynamicObjectCollection("billentry");
                if (entryRows == null || entryRows.isEmpty()) {
                    continue;
                }
                // found marks the first matching row; once set, every loop below breaks and the
                // bill gets one error message however many rows match.
                boolean found = false;
                for (DynamicObject row : entryRows) {
                    // 8.1 对比物料主数据BOS标识
                    if (!auxptyMaterialMap.isEmpty()) {
                        DynamicObject masterObj = row.getDynamicObject("materialmasterid");
                        Long masterId = masterObj != null ? masterObj.getLong("id") : null;
                        if (masterId != null
                                && auxptyMaterialMap.containsKey(masterId)
                                && isAuditDateBeforeModifyDate(auditDate, auxptyMaterialMap.get(masterId))) {
                            found = true;
                            break;
                        }
                    }
                    // 8.2 对比物料编码
                    if (!otherInvInfoMap.isEmpty()) {
                        DynamicObject materialInfo = row.getDynamicObject("material");
                        if (materialInfo != null
                                && otherInvInfoMap.containsKey(materialInfo.getLong("id"))
                                && isAuditDateBeforeModifyDate(
                                        auditDate,
                                        otherInvInfoMap.get(materialInfo.getLong("id")))) {
                            found = true;
                            break;
                        }
                    }

                    // 8.3 直接调拨单按物料主数据BOS标识+组织获取物料编码后比对
                    if (isTransDirBill && !otherInvInfoMap.isEmpty()) {
                        DynamicObject masterObj = row.getDynamicObject("materialmasterid");
                        Long masterId = masterObj != null ? masterObj.getLong("id") : null;
                        Long billOrgId = billEntity.getLong("org.id");
                        if (masterId != null && billOrgId != null) {
                            Long invInfoId = transDirInvInfoMap.get(masterId + "_" + billOrgId);
                            if (invInfoId != null
                                    && otherInvInfoMap.containsKey(invInfoId)
                                    && isAuditDateBeforeModifyDate(auditDate, otherInvInfoMap.get(invInfoId))) {
                                found = true;
                                break;
                            }
                        }

                    }

                    // 8.4 组装、调整、拆卸单继续比对转换后分录
                    if (!isTransformBill) {
                        continue;
                    }
                    DynamicObjectCollection afterEntries = row.getDynamicObjectCollection("afterentity");
                    if (afterEntries == null || afterEntries.isEmpty()) {
                        continue;
                    }
                    for (DynamicObject afterRow : afterEntries) {
                        DynamicObject afterMasterObj = afterRow.getDynamicObject("materialmasterid1");
                        Long afterMasterId = afterMasterObj != null ? afterMasterObj.getLong("id") : null;
                        // After-conversion rows without a positive master id are skipped entirely,
                        // so their material1 is not compared either.
                        if (afterMasterId == null || afterMasterId <= 0L) {
                            continue;
                        }
                        if (!auxptyMaterialMap.isEmpty()
                                && auxptyMaterialMap.containsKey(afterMasterId)
                                && isAuditDateBeforeModifyDate(auditDate, auxptyMaterialMap.get(afterMasterId))) {
                            found = true;
                            break;
                        }
                        if (!otherInvInfoMap.isEmpty()) {
                            DynamicObject afterMaterialInfo = afterRow.getDynamicObject("material1");
                            if (afterMaterialInfo != null
                                    && otherInvInfoMap.containsKey(afterMaterialInfo.getLong("id"))
                                    && isAuditDateBeforeModifyDate(
                                            auditDate,
                                            otherInvInfoMap.get(afterMaterialInfo.getLong("id")))) {
                                found = true;
                                break;
                            }
                        }
                    }
                    // The break inside the after-row loop only leaves that loop; this check
                    // carries it out of the entry-row loop.
                    if (found) {
                        break;
                    }
                }
                if (found) {
                    String operateKey = this.getOperateKey();
                    // The chargeagainst operation gets its own message text; every other operate
                    // key gets the text refusing unaudit.
                    String message = "chargeagainst".equals(operateKey)
                            ? ResManager.loadKDString("存在中途修改基础数据记录，不允许冲销。",
                            "MidwayChgMaterialUnAuditValidator_2", "scmc-im-opplugin")
                            : ResManager.loadKDString("存在中途修改基础数据记录，不允许反审核。",
                            "MidwayChgMaterialUnAuditValidator_0", "scmc-im-opplugin");
                    this.addErrorMessage(entity, message);
                }
            }
        }
    }

    /**
     * Resolves inventory-info ids for direct transfer bills by querying bd_materialinventoryinfo
     * with every collected master id against every collected organization. Each row is stored
     * under the key master_org in resultMap, and its id is added to materialInvInfoIds. Because
     * the filter crosses all masters with all organizations, it can return pairs that no bill
     * used; those keys are cached but never looked up. If two rows share a master and
     * organization, the later one overwrites the earlier.
     */
    private void queryInvInfoByMasterAndOrg(
            Map<Long, Set<Long>> masterOrgMap,
            Map<String, Long> resultMap,
            Set<Long> materialInvInfoIds) {
        // 1.构建查询条件：物料主数据BOS标识、组织
        Set<Long> allMasterIds = masterOrgMap.keySet();
        Set<Long> allOrgs = new HashSet<>(16);
        for (Set<Long> orgs : masterOrgMap.values()) {
            allOrgs.addAll(orgs);
        }
        if (allMasterIds.isEmpty() || allOrgs.isEmpty()) {
            return;
        }
        QFilter masterFilter = new QFilter("masterid", "in", allMasterIds);
        QFilter orgFilter = new QFilter("createorg.id", "in", allOrgs);
        // 2.查询物料库存信息
        DynamicObjectCollection invInfos = QueryServiceHelper.query(
                "bd_materialinventoryinfo",
                "id,masterid,createorg.id orgid",
                new QFilter[] { masterFilter.and(orgFilter) });
        // 3.缓存到map中
        for (DynamicObject invInfo : invInfos) {
            Long invInfoId = invInfo.getLong("id");
            Long masterId = invInfo.getLong("masterid");
            Long orgId = invInfo.getLong("orgid");
            // Rows without a positive id, or with a missing master or organization, are skipped so
            // no key or id is built from null.
            if (invInfoId != null && invInfoId > 0L && masterId != null && orgId != null) {
                materialInvInfoIds.add(invInfoId);
                resultMap.put(masterId + "_" + orgId, invInfoId);
            }
        }
    }

    /**
     * Returns true when the audit date is on or before the modify date, so equal times block the
     * bill: audit 10:00 and modify 10:00 gives !false, which is true. A missing modify date never
     * blocks, and a missing audit date always blocks when a modify date exists.
     */
    private boolean isAuditDateBeforeModifyDate(Date auditDate, Date modifyDate) {
        if (modifyDate == null) {
            return false;
        }
        if (auditDate == null) {
            return true;
        }
        return !auditDate.after(modifyDate);
    }
}
