/*
 * Checks the book date of stock-balance bills against the business date and against the close date
 * of every org and warehouse each bill touches; on submit it can move the book date past those
 * close dates. validate runs its stages in order: first it recomputes and checks each bill's book
 * date, then getAllOrgWarehouseMap gathers org/warehouse pairs into three shared maps, and
 * addCheckMessage compares them with the close dates from CloseAcctHelper. Pairs are keyed by the
 * string "orgId,warehouseId", which links the per-bill-index date map, the per-bill key sets used
 * by updateDate, and the org-to-warehouses map sent to the close-date query.
 */
package kd.scmc.im.validator.acc.close;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.CloseDateHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.business.helper.SupplyChainParameterHelper;
import kd.scmc.im.business.helper.acct.CloseAcctHelper;
import kd.scmc.im.consts.InvBalanceConst;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.DateUtils;
import kd.sdk.annotation.SdkDeprecated;

/************************************************************
 * 核算结账日期校验
 * 功能： 1、校验单据的记账日期不能早于业务日期
 *        2、校验单据各组织仓库的记账日期需要大于已关账日期
 *        3、提交时按参数将记账日期调整为关账日期的次日，并可同步业务日期
 */
@SdkDeprecated
public class CloseDateValidator extends AbstractValidator{

    @Override
    public Set<String> preparePropertys() {
        // Preloads the header and entry fields read below, including the in/out org and warehouse
        // fields used by transfer and other bill types.
        Set<String> fields = super.preparePropertys();
        fields.add("billno");
        fields.add("invscheme");
        fields.add("org");
        fields.add("isinitbill");
        fields.add("inwarehouse");
        fields.add("outwarehouse");
        fields.add("inlocation");
        fields.add("outlocation");
        fields.add("inorg");
        fields.add("outorg");
        fields.add("bookdate");
        fields.add("biztime");
        fields.add("warehouse");
        fields.add("warehouse1");
        return fields;
    }

    /**
     * Placeholders in order: org name, warehouse name, computed book date, close date, operation
     * name; addCheckMessage fills them.
     */
    private String getMessageFormat() {
        return ResManager.loadKDString("库存组织“%1$s”的仓库“%2$s”当前计算后记账日期“%3$s”小于等于已关账日期“%4$s”，"
                        + "不能%5$s当前及以前记账日期单据，请先修改记账日期或者先反关账再进行操作。","CloseDateValidator_2", "scmc-im-opplugin", new Object[0]);
    }

    /**
     *  校验 1 记账日期早于业务日期时报错
     *       2 校验记账日期是否小于等于已关账日期，并按参数调整记账日期
     */
    @Override
    public void validate() {
        try(TraceSpan span = Tracer.create("CloseDateValidator","validate")) {
            // Only entity keys in InvBalanceConst.getBalBillList() are checked; any other bill
            // type, or an empty batch, passes untouched.
            if(CommonUtils.isNull(dataEntities) || !InvBalanceConst.getBalBillList().contains(this.getEntityKey())) {
                return;
            }
            // 提交的时候才更新记账日期， 其余时候只校验不更新
            boolean updateEnable = "submit".equals(this.getOperateKey());
            // 1 处理记账日期
            for (ExtendedDataEntity entity : dataEntities) {
                DynamicObject bill = entity.getDataEntity();
                String billNo = bill.getString("billno");
                // 反审核、撤销提交时不重新初始化记账日期
                if(!"unaudit".equals(this.getOperateKey()) && !"unsubmit".equals(this.getOperateKey())) {
                    // Must run before the book date is read here and before stage 2, so both
                    // stages see the recomputed date; unaudit and unsubmit keep the stored one.
                    CloseDateHelper.initBookDate(this.getEntityKey(), bill);
                }
                Date bookDate = bill.getDate("bookdate");
                Date bizDate  = bill.getDate("biztime");
                // A bill missing either date skips the business-date check but is still gathered
                // in stage 2 if it has a book date.
                if(bizDate == null || bookDate == null) {
                    continue;
                }
                // 比较记账日期和业务日期
                bookDate = DateUtils.getDate(bookDate);
                bizDate = DateUtils.getDate(bizDate);
                // Both dates pass through DateUtils.getDate first; a book date equal to the
                // business date passes, and only an earlier one fails.
                if(bookDate.before(bizDate)) {
                    // The operation name fills both the first and the fifth placeholder.
                    String content = String.format(ResManager.loadKDString(
                            "%1$s单据“%2$s”，当前计算后记账日期“%3$s”小于业务日期“%4$s”，%5$s失败，请修改记账日期。",
                            "CloseDateValidator_3", "scmc-im-opplugin", new Object[0]),
                            this.getOperationName() , billNo,
                            DateUtils.getDateString(bookDate), DateUtils.getDateString(bizDate),
                            this.getOperationName());
                   // 设置错误信息
                   addMessage(entity, content, ErrorLevel.Error);
                }
            }


            // 2 收集单据涉及的组织仓库及记账日期
            HashMap<String , HashMap<Integer,Date>> dateIndexMap = new HashMap<>(16);
            // Filled by getAllOrgWarehouseMap: dateIndexMap maps each org/warehouse key to
            // data-entity index and book date, and this map gives each bill id the keys it
            // touches.
            HashMap<Long , Set<String>> billOrgWareHouseMap  = new HashMap<>();
            HashMap<Long, Set<Long>> orgWarehouseMap = this.getAllOrgWarehouseMap(dateIndexMap, billOrgWareHouseMap);
            // No pair collected (every bill skipped, or no entry with both an org and a warehouse)
            // leaves nothing to compare with close dates.
            if(orgWarehouseMap.isEmpty()) {
                return;
            }
            // 查询多个组织仓库的关账日期
            Map<String, DynamicObject> resultMap = CloseAcctHelper.getCloseDateMap(orgWarehouseMap);
            // 是否跟随下一个有效结账日期 INV0008
            boolean closeNextDayEnable = SupplyChainParameterHelper.getEnableScmParam("INV0008");
            // 是否同步更新业务日期 INV0004
            boolean dateEqualsEnable = SupplyChainParameterHelper.getEnableScmParam("INV0004");

            // Filled by addCheckMessage with the close date of each pair whose error was deferred;
            // stays empty unless INV0008 is on and the operation is submit.
            Map<String, Date> orgWarehouseCloseDates = new HashMap<>();
            // 校验是否小于当前结账日期
            this.addCheckMessage(dateIndexMap,resultMap,closeNextDayEnable, orgWarehouseCloseDates, updateEnable);
            // 根据上面得到的 下个有效的结账日期
            if(orgWarehouseCloseDates.isEmpty() || !updateEnable) {
                // Dates are rewritten only on submit and only for deferred pairs; otherwise any
                // errors already raised stand.
                return;
            }
            // 此时需要更新单据的日期
            this.updateDate(billOrgWareHouseMap, dateEqualsEnable, orgWarehouseCloseDates);
        }
    }

    /**
     * Moves each bill's book date to the day after the latest deferred close date among its own
     * pairs. Example: pairs closed through day 10 and day 15 with a book date of day 12 give day
     * 16, while a book date of day 20 is left as is. With INV0004 on, the business date gets the
     * same value.
     */
    private void updateDate(HashMap<Long, Set<String>> billOrgWareHouseMap, boolean dateEqualsEnable, Map<String, Date> orgWarehouseCloseDates) {
        // 重新设置记账日期为最大关账日期 + 1
        for (ExtendedDataEntity entity : dataEntities) {
            Long billId = (Long) entity.getDataEntity().getPkValue();
            Set<String> billOrgWarehouse = billOrgWareHouseMap.get(billId);
            Date bookDate = (Date) entity.getValue("bookdate");
            Date lastCloseDate = null;
            if (null != billOrgWarehouse && !billOrgWarehouse.isEmpty()) {
                // 获取最大值
                for (String key: billOrgWarehouse) {
                    // A pair is deferred if any bill fell on or before its close date, so this
                    // bill may still be later than it; the check below compares against this
                    // bill's own book date.
                    if(orgWarehouseCloseDates.containsKey(key) && (lastCloseDate == null || orgWarehouseCloseDates.get(key).compareTo(lastCloseDate) > 0)) {
                        lastCloseDate = orgWarehouseCloseDates.get(key);
                    }
                }
                if (null != bookDate && null != lastCloseDate) {
                    // Equal counts as closed, matching the <= test in addCheckMessage.
                    if(lastCloseDate.compareTo(bookDate) >= 0) {
                        Date time = DateUtils.addOneDay(lastCloseDate);
                        entity.setValue("bookdate", time);
                        if(dateEqualsEnable) {
                            entity.setValue("biztime", time);
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects the org/warehouse pairs each bill affects, choosing extra warehouse fields by
     * entity type name, and returns org id to warehouse ids for the close-date query. Initial
     * bills, bills whose inventory scheme is missing or marked isnotupdate, and bills without a
     * book date contribute nothing.
     */
    private HashMap<Long, Set<Long>> getAllOrgWarehouseMap(HashMap<String, HashMap<Integer, Date>> dateIndexMap, HashMap<Long, Set<String>> billOrgWareHouseMap) {
        HashMap<Long, Set<Long>> orgWarehouseMap  = new HashMap<>(16);
        boolean isAssBill = this.getEntityKey().equals("im_assembbill");
        boolean isAdjBill = this.getEntityKey().equals("im_adjustbill");
        boolean isDisBill = this.getEntityKey().equals("im_disassemblebill");
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject bill = entity.getDataEntity();
            if(null == bill || isSkip(bill)) {
                continue;
            }
            // 有库存方案字段时,方案为空或不更新库存则跳过
            BillEntityType dataEntityType = (BillEntityType)bill.getDataEntityType();
            IDataEntityProperty property = dataEntityType.findProperty("invscheme");
            // Only bill types that define an invscheme field are filtered on it; types without the
            // field are not filtered here.
            if(property != null) {
                DynamicObject invScheme = bill.getDynamicObject("invscheme");
                if(invScheme == null || invScheme.getBoolean("isnotupdate")) {
                    continue;
                }
            }
            Date bookDate = bill.getDate("bookdate");
            if(null == bookDate) {
                continue;
            }
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");
            DynamicObject orgDyc = bill.getDynamicObject("org");
            String entityName = bill.getDataEntityType().getName();
            // Each entry contributes its own warehouse with the header org; the type checks below
            // add the other warehouse sides of the same entry.
            for (DynamicObject item : entry) {
                DynamicObject warehouseDyc = item.getDynamicObject("warehouse");
                this.getAllOrgWarehouse(entity, orgWarehouseMap, dateIndexMap, billOrgWareHouseMap, orgDyc, warehouseDyc, bookDate);
                // Direct transfers also count the out org with the entry's out warehouse.
                if("im_transdirbill".equals(entityName)) {
                    DynamicObject outOrg = bill.getDynamicObject("outorg");
                    DynamicObject outWarehouseDyc = item.getDynamicObject("outwarehouse");
                    this.getAllOrgWarehouse(entity, orgWarehouseMap, dateIndexMap, billOrgWareHouseMap, outOrg, outWarehouseDyc, bookDate);
                }
                // 根据不同的实体再处理其他的多余仓库
                if("im_transoutbill".equals(entityName)) {
                    // 库存组织 转入仓库
                    dealOrgAndWareHouse(dateIndexMap, billOrgWareHouseMap, orgWarehouseMap, entity, bill, bookDate, item,
                            "org", "inwarehouse");
                    // 转入组织 转入仓库
                    dealOrgAndWareHouse(dateIndexMap, billOrgWareHouseMap, orgWarehouseMap, entity, bill, bookDate, item
                            ,  "inorg", "inwarehouse");
                }
                // Both the header org and the out org are paired with the out warehouse, as
                // transfer-out does with the in warehouse; when both orgs are the same, the sets
                // and maps absorb the duplicate.
                if("im_transinbill".equals(entityName)) {
                    // 库存组织 转出仓库
                    dealOrgAndWareHouse(dateIndexMap, billOrgWareHouseMap, orgWarehouseMap, entity, bill, bookDate, item,
                            "org", "outwarehouse");
                    // 转出组织 转出仓库
                    dealOrgAndWareHouse(dateIndexMap, billOrgWareHouseMap, orgWarehouseMap, entity, bill, bookDate, item
                            ,  "outorg", "outwarehouse");
                }
                // These receipt types also pair the header org with the entry's out warehouse;
                // sales issue below uses the in warehouse instead.
                if("im_purinbill".equals(entityName) || "im_mdc_omcmplinbill".equals(entityName)
                        || "im_mdc_ominbill".equals(entityName) || "im_ospurinbill".equals(entityName)) {
                    DynamicObject org = bill.getDynamicObject("org");
                    DynamicObject outWarehouseDyc = item.getDynamicObject("outwarehouse");
                    this.getAllOrgWarehouse(entity, orgWarehouseMap, dateIndexMap, billOrgWareHouseMap, org, outWarehouseDyc, bookDate);

                }
                if("im_saloutbill".equals(entityName)) {
                    DynamicObject org = bill.getDynamicObject("org");
                    DynamicObject inWarehouseDyc = item.getDynamicObject("inwarehouse");
                    this.getAllOrgWarehouse(entity, orgWarehouseMap, dateIndexMap, billOrgWareHouseMap, org, inWarehouseDyc, bookDate);
                }
                if("im_invinspectbill".equals(entityName)) {
                    dealOrgAndWareHouse(dateIndexMap, billOrgWareHouseMap, orgWarehouseMap, entity, bill, bookDate, item
                            ,  "org", "outwarehouse");
                }
                // 组装、调整、拆卸单还需处理子分录的仓库
                if(!isAssBill  && !isAdjBill && !isDisBill) {
                    continue;
                }
                // Assembly, adjustment and disassembly bills carry sub-entries under afterentity,
                // whose warehouse1 is paired with the header org.
                DynamicObjectCollection afterEntryDycs = item.getDynamicObjectCollection(
                        "afterentity");
                for (DynamicObject afterDyc : afterEntryDycs) {
                    DynamicObject afterWarehouseDyc = afterDyc.getDynamicObject("warehouse1");
                    this.getAllOrgWarehouse(entity, orgWarehouseMap, dateIndexMap, billOrgWareHouseMap, orgDyc, afterWarehouseDyc, bookDate);
                }
            }
        }
        return orgWarehouseMap;
    }

    /**
     * Reads the org from the bill header and the warehouse from the entry using the given field
     * names, then records the pair.
     */
    private void dealOrgAndWareHouse(HashMap<String, HashMap<Integer, Date>> dateIndexMap, HashMap<Long, Set<String>> billOrgWareHoaseMap, HashMap<Long, Set<Long>> orgWarehouseMap, ExtendedDataEntity entity, DynamicObject bill,
                                     Date bookDate, DynamicObject item, String orgField, String warehouseField) {
        DynamicObject org = bill.getDynamicObject(orgField);
        DynamicObject warehouseDyc = item.getDynamicObject(warehouseField);
        this.getAllOrgWarehouse(entity, orgWarehouseMap, dateIndexMap, billOrgWareHoaseMap, org, warehouseDyc, bookDate);
    }


    /**
     * 初始化单据（勾选了初始化标识或为初始库存单）跳过校验
     *
     * @param invBill 单据
     * @return 是否跳过
     */
    private boolean isSkip(DynamicObject invBill) {
        // isinitbill is read only when the type defines it; im_initbill bills are skipped whatever
        // their flag.
        boolean isExist  = MetaDataHelper.isExistField(invBill.getDataEntityType(), "isinitbill");
        boolean check = isExist && invBill.getBoolean("isinitbill");
        boolean initCheck = "im_initbill".equals(invBill.getDataEntityType().getName());
        if(check || initCheck){
            return true;
        }
        return false;
    }


    /**
     * Records one org/warehouse pair for a bill in all three maps; if either is null per
     * CommonUtils.isNull, nothing is recorded, not even an empty key set for the bill. Example:
     * org 100 and warehouse 200 on the bill at index 3 give key "100,200", set
     * dateIndexMap["100,200"][3] to the book date, and add the key to that bill's set. Recording
     * the same pair twice for a bill only overwrites the same date.
     */
    private void getAllOrgWarehouse(ExtendedDataEntity entity,
                                    HashMap<Long, Set<Long>> orgWarehouseMap,
                                    HashMap<String, HashMap<Integer, Date>> dateIndexMap,
                                    HashMap<Long, Set<String>> billOrgWareHouseMap,
                                    DynamicObject org,
                                    DynamicObject warehouse,
                                    Date bookDate) {
        if(CommonUtils.isNull(org) || CommonUtils.isNull(warehouse)) {
            return;
        }
        Long billId  = (Long) entity.getDataEntity().getPkValue();
        billOrgWareHouseMap.computeIfAbsent(billId, k->new HashSet<>());
        // 做一个映射 一部分是根据仓库,检查单据的结账日期 一部分是跟新一个组织仓库的结账日期
        orgWarehouseMap.computeIfAbsent((Long)org.getPkValue(), k->new HashSet<>());
        orgWarehouseMap.get(org.getPkValue()).add((Long)warehouse.getPkValue());
        StringBuilder orgWareHBuilder = new StringBuilder();
        orgWareHBuilder.append(org.getPkValue())
                .append(",")
                .append(warehouse.getPkValue());
        String orgWarehouseKey  = orgWareHBuilder.toString();
        dateIndexMap.computeIfAbsent(orgWarehouseKey, k-> new HashMap<>(16));
        HashMap<Integer, Date> dateSetHashMap = dateIndexMap.get(orgWarehouseKey);
        dateSetHashMap.put(entity.getDataEntityIndex(), bookDate);
        billOrgWareHouseMap.get(billId).add(orgWarehouseKey);
    }

    /**
     * For each pair that has a close date, compares the book date of every bill on that pair. On
     * or before the close date is an error, unless INV0008 is on and the operation is submit; then
     * the close date is stored for updateDate and no error is raised. Expects CloseAcctHelper to
     * key its result with the same "orgId,warehouseId" strings built in getAllOrgWarehouse.
     */
    private void addCheckMessage(HashMap<String, HashMap<Integer, Date>> dateIndexMap,
                                 Map<String, DynamicObject> resultMap,
                                 boolean closeNextDayEnable,
                                 Map<String, Date> orgWarehouseCloseDates,
                                 boolean updateEnable) {
        for (Map.Entry<String, DynamicObject> item : resultMap.entrySet()) {
            HashMap<Integer, Date> dateIndex = dateIndexMap.get(item.getKey());
            for (Map.Entry<Integer, Date> indexDate: dateIndex.entrySet()) {
                Date indexDateVal = indexDate.getValue();
                Date closeDate = item.getValue().getDate("closedate");
                // A book date equal to the close date fails, as the message's "less than or equal"
                // wording states.
                if(indexDateVal.compareTo(closeDate) <= 0) {
                    // 启用跟随下一有效结账日期且为提交时,记录关账日期以便更新,不报错
                    if(closeNextDayEnable && updateEnable) {
                        // 设置结账日期
                        orgWarehouseCloseDates.put(item.getKey(), closeDate);
                        continue;
                    }
                    String orgName = item.getValue().getDynamicObject("org").getString("name");
                    String warehouseName = item.getValue().getDynamicObject("warehouse").getString("name");
                    // The index stored with the date is used directly as a position in
                    // dataEntities.
                    addMessage(dataEntities[indexDate.getKey()],
                            String.format(getMessageFormat(),
                                    orgName,
                                    warehouseName,
                                    DateUtils.getDateString(indexDateVal),
                                    DateUtils.getDateString(item.getValue().getDate("closedate")),
                                    this.getOperationName() == null ? this.getOperationName() : this.getOperationName().trim()),
                            ErrorLevel.Error);
                }
            }
        }
    }

}
