/*
 * Checks inventory bills against the costing module's per-owner close dates, period start dates
 * and initialisation state before an operation goes through, and adds no errors when the costing
 * app is absent. validate first gathers each bill's owners into billOwners and their union into
 * ownerIds. getCloseDate then fills startDateMap, closeDateMap and hasInitMap for that union in
 * one remote call, so those maps only hold data after that step. Initial-stock bills are also
 * checked for finished owner initialisation and entry stock-in dates. Then every bill whose
 * inventory scheme has isforwardamount set has its bookdate compared with each owner's close and
 * start dates; on submit with a parameter switched on, the bookdate is moved past the latest close
 * date instead.
 */
package kd.scmc.im.validator.tpl;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.CloseDateHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.business.helper.SupplyChainParameterHelper;
import kd.scmc.im.utils.DateUtils;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class BillTplCalCloseCheckValidator extends AbstractValidator {

    protected static final Log logger = LogFactory.getLog(BillTplCalCloseCheckValidator.class);

    /**
     * Union of owner ids across all gathered bills, passed as the single argument of the remote
     * close-date query.
     */
    private Set<Long> ownerIds = new HashSet<>(16);

    /**
     * Keyed by owner id and used to name the owner in close-date errors; an owner seen on several
     * entries or bills simply overwrites its own entry.
     */
    private Map<Long, String[]> ownerInfo = new HashMap(16);

    /**
     * startDateMap, closeDateMap and hasInitMap are keyed by owner id, and getCloseDate replaces
     * them wholesale, so these initial empty maps are never read by validate.
     */
    private Map<Long, Object[]> startDateMap = new HashMap<>(16);
    private Map<Long, Object[]> closeDateMap = new HashMap<>(16);
    /**
     * Keyed by bill primary key rather than owner id; validate and updateDate look up a bill's own
     * owners here.
     */
    private Map<Long, Set<Long>> billOwners = new HashMap<>(16);
    private Map<Long, Object[]> hasInitMap = new HashMap<>(16);

    @Override
    public void validate() {
        try (TraceSpan span = Tracer.create("BillTplCalCloseCheckValidator", "validate")) {
            // Without the costing app there are no close dates to compare with, so validation ends
            // without errors.
            if (!MetaDataHelper.isBizAppExistCal()) {
                return;
            }
            // Only the submit operation may shift the bookdate; every other operation goes through
            // the plain close-date check.
            boolean updateEnable = "submit".equals(getOperateKey());
            //获取当前数据包所有的货主
            getAllOwnerIds();

            //获取货主的结账日期
            getCloseDate();

            String entityName = this.getValidateContext().getBillEntityType().getName();

            // Initial-stock bills get two extra entry-level checks, and the stock-in date check
            // only runs if the initialisation check added no error.
            if ("im_initbill".equals(entityName)) {
                checkOwnerInit();
                ValidateResult validateResult = this.getValidateResult();
                List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
                if (!allErrorInfo.isEmpty()) {
                    // 已有错误时不再继续校验
                    return;
                }
                checkStockInDate();

            }
            // With INV0008 on, a submit moves the bookdate rather than rejecting the bill; INV0004
            // additionally copies the moved date into biztime, as updateDate shows.
            boolean closeNextDayEnable = SupplyChainParameterHelper
                    .getEnableScmParam("INV0008");
            boolean dateEqualsEnable = SupplyChainParameterHelper
                    .getEnableScmParam("INV0004");

            MainEntityType entityType = null;

            for (ExtendedDataEntity entity : dataEntities) {
                DynamicObject invBill = entity.getDataEntity();
                if (null == invBill) {
                    continue;
                }

                if (this.isSkip(invBill)) {
                    continue;
                }
                // Taken from the first bill that gets this far and reused for all later bills.
                if (entityType == null) {
                    entityType = (MainEntityType) invBill.getDataEntityType();
                }

                // Without an invscheme property the whole validation stops here, not just this
                // bill.
                if (entityType.findProperty("invscheme") == null) {
                    return;
                }
                DynamicObject invScheme = invBill.getDynamicObject("invscheme");
                if (invScheme == null || !invScheme.getBoolean("isforwardamount")) {
                    continue;
                }
                // Unaudit and unsubmit keep the stored bookdate; other operations fill a blank one
                // first so the comparisons below have a value.
                if (!"unaudit".equals(getOperateKey()) && !"unsubmit".equals(getOperateKey())) {
                    CloseDateHelper.initBookDate(entityKey, invBill);// 补充没有值的记账日期
                }

                Date date = invBill.getDate("bookdate");
                // Truncating to the start of the day keeps the bookdate's time of day out of the
                // comparisons below.
                date = DateUtils.getDayStartTime(date);// 取当天的开始时间
                if (date == null) {
                    // A bill without a bookdate is not checked; the remaining bills still are.
                    continue;
                }

                // Only this bill's own owners are checked, against their close and start dates.
                for (Long id : billOwners.get((Long) entity.getBillPkId())) {
                    if (!closeDateMap.isEmpty()) {

                        if (closeNextDayEnable && updateEnable) {// 打开开关，且是提交操作时候，修改记账日期为关账日期的下一天，不做关账日期校验
                            updateDate(entity, dateEqualsEnable);
                            // Re-read because updateDate may have moved the bookdate, and the
                            // start-date check below must see the moved value.
                            date = invBill.getDate("bookdate");

                        } else {// 否则做关账日期校验
                            Object[] closeDateValues = closeDateMap.get(id);
                            isAfterCloseDate(entity, date, closeDateValues, id);
                        }
                    }
                    // Runs in both branches above, so a bookdate moved on submit is still checked
                    // against the start date.
                    if (!startDateMap.isEmpty()) {
                        Object[] startDateValues = startDateMap.get(id);
                        isBeforeStartDate(entity, date, startDateValues);
                    }
                }
            }
        }
    }

    /**
     * 记账日期不晚于单据货主的最晚关账日期时，自动修改记账日期为该关账日期的下一天
     *
     * @param dateEqualsEnable 是否同时修改业务日期
     */
    private void updateDate(ExtendedDataEntity entity, boolean dateEqualsEnable) {
        // Only owners with a close-date entry count, and the latest of their close dates is the
        // one the bookdate must pass.
        Set<Long> owners = billOwners.get((Long) entity.getBillPkId());
        Date laseCloseDate = null;
        for (Long owner : owners) {
            Object[] objects = closeDateMap.get(owner);
            if (objects == null) {
                continue;
            }

            Date closeDate = (Date) objects[0];
            if (closeDate != null && (laseCloseDate == null || closeDate.compareTo(laseCloseDate) > 0)) {
                laseCloseDate = closeDate;
            }
        }

        Date bookDate = (Date) entity.getValue("bookdate");

        // Example: latest close date the 15th and bookdate the 15th or earlier, so the bookdate
        // becomes the 16th; a bookdate of the 16th is left unchanged.
        if (bookDate != null && laseCloseDate != null) {
            if (laseCloseDate.compareTo(bookDate) >= 0) {
                //获取关账日期的下一天
                Date time = DateUtils.addOneDay(laseCloseDate);
                entity.setValue("bookdate", time);
                if (dateEqualsEnable) {
                    entity.setValue("biztime", time);
                }
            }
        }

    }

    /**
     * Bills flagged isinitbill are left out of owner gathering and the main checks; bill types
     * without that field are never skipped.
     */
    private boolean isSkip(DynamicObject invBill) {
        // 标记为初始单据的不校验
        boolean isExist = MetaDataHelper.isExistField(invBill.getDataEntityType(), "isinitbill");
        if (isExist) {
            return invBill.getBoolean("isinitbill");
        }
        return false;
    }

    /**
     * 校验是否结束初始化
     */

    private void checkOwnerInit() {
        // Each owner key in hasInitMap has finished costing initialisation; the values are not
        // read here.
        if (hasInitMap == null || hasInitMap.isEmpty()) {
            return;
        }
        Set<Long> initOwners = hasInitMap.keySet();

        // Bills are not filtered by isSkip or invscheme here, and one error is added per matching
        // entry, so an owner on three entries yields three messages.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entrys) {
                DynamicObject owner = entry.getDynamicObject("owner");
                if (owner == null) {
                    continue;
                }
                Long ownerId = owner.getLong("id");
                if (initOwners.contains(ownerId)) {
                    String ownerName = owner.getString("name");
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("入库货主“%s”在存货核算模块已结束初始化，不允许录入初始库存单。", "BillTplCalCloseCheckValidator_1", "scmc-im-opplugin", new Object[0]), ownerName));
                }
            }
        }

    }


    /**
     * 校验入库日期是否早于核算当前期间的开始日期
     */
    private void checkStockInDate() {

        if (startDateMap == null || startDateMap.isEmpty()) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            // An index loop keeps the entry position for the 1-based row number in the message.
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                Date stockInDate = entry.getDate("stockindate");
                DynamicObject owner = entry.getDynamicObject("owner");
                if (null == stockInDate || null == owner) {
                    continue;
                }
                long ownerId = owner.getLong("id");
                Object[] startDateValues = startDateMap.get(ownerId);
                // An owner without a start-date entry is not checked; elements 1 and 2 are the
                // cost book's code and name.
                if (startDateValues == null || startDateValues.length <= 0) {
                    continue;
                }
                Date startDate = (Date) startDateValues[0];

                // Example: start date the 1st and stock-in date the 1st gives an error, while a
                // stock-in date of the day before passes.
                if (stockInDate.compareTo(startDate) >= 0) {// 入库日期大于等于开始日期提示错误
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("分录第%1s行，当前计算后入库日期“%2s”大于等于存货核算成本账簿（编码“%3s”，名称“%4s”）的核算当前期间的开始日期“%5s”。", "BillTplCalCloseCheckValidator_0", "scmc-im-opplugin", new Object[0]), (i+1), DateUtils.getDateString(stockInDate), startDateValues[1], startDateValues[2], DateUtils.getDateString(startDate)));
                }
            }
        }
    }

    /**
     * 获取本次变更的所有货主Id
     */
    private void getAllOwnerIds() {
        // Transfer bills take owners from different entry fields depending on the scheme's in and
        // out update flags; all other bills use owner and outowner.
        if ("im_transinbill".equals(entityKey) || "im_transoutbill".equals(entityKey)) {
            for (ExtendedDataEntity entity : dataEntities) {
                DynamicObject invBill = entity.getDataEntity();

                if (null == invBill) {
                    continue;
                }
                if (this.isSkip(invBill)) {
                    continue;
                }
                DynamicObject invScheme = invBill.getDynamicObject("invscheme");
                if (invScheme == null || !invScheme.getBoolean("isforwardamount")) {
                    continue;
                }
                boolean isInUpd = invScheme.getBoolean("isinupdate");

                boolean isOutUpd = invScheme.getBoolean("isoutupdate");

                DynamicObjectCollection invBillEntryList = invBill.getDynamicObjectCollection("billentry");

                DynamicObject owner;// 调入、调出货主
                long ownerId;
                String ownerNum;
                String ownerName;
                Set<Long> owners = new HashSet<>();

                for (DynamicObject entry : invBillEntryList) {
                    // On the in side a transfer-in bill uses owner and a transfer-out bill uses
                    // transitowner; the out side below uses transitowner and outowner
                    // respectively. With both flags on, both owners are added.
                    if (isInUpd) {
                        owner = null;
                        if ("im_transinbill".equals(entityKey)) {
                            owner = entry.getDynamicObject("owner");
                        } else {
                            owner = entry.getDynamicObject("transitowner");
                        }
                        if (owner != null) {
                            ownerId = owner.getLong("id");
                            ownerNum = owner.getString("number");
                            ownerName = owner.getString("name");
                            ownerIds.add(ownerId);
                            // Stored as {number, name}, as isAfterCloseDate shows them.
                            ownerInfo.put(ownerId, new String[]{ownerNum, ownerName});
                            owners.add(ownerId);
                        }
                    }
                    if (isOutUpd) {
                        owner = null;
                        if ("im_transinbill".equals(entityKey)) {
                            owner = entry.getDynamicObject("transitowner");
                        } else {
                            owner = entry.getDynamicObject("outowner");
                        }
                        if (owner != null) {
                            ownerId = owner.getLong("id");
                            ownerNum = owner.getString("number");
                            ownerName = owner.getString("name");
                            ownerIds.add(ownerId);
                            ownerInfo.put(ownerId, new String[]{ownerNum, ownerName});
                            owners.add(ownerId);
                        }
                    }
                }
                // Stored even when empty, so each bill that passed the scheme filter has an entry
                // for validate to look up.
                billOwners.put((Long) entity.getBillPkId(), owners);
            }
        } else {
            MainEntityType entityType = null;

            for (ExtendedDataEntity entity : dataEntities) {
                DynamicObject invBill = entity.getDataEntity();
                if (null == invBill) {
                    continue;
                }
                if (this.isSkip(invBill)) {
                    continue;
                }
                // Initial-stock bills skip the invscheme filter, so all their entry owners are
                // gathered.
                if (!"im_initbill".equals(entityKey)) {
                    if (entityType == null) {
                        entityType = (MainEntityType) invBill.getDataEntityType();
                    }
                    if (entityType.findProperty("invscheme") == null) {
                        // Stops gathering for the whole batch, matching the same early return in
                        // validate.
                        return;
                    }
                    DynamicObject invScheme = invBill.getDynamicObject("invscheme");
                    if (invScheme == null || !invScheme.getBoolean("isforwardamount")) {
                        continue;
                    }
                }

                DynamicObjectCollection invBillEntryList = invBill.getDynamicObjectCollection("billentry");
                Set<Long> owners = new HashSet<>();
                for (DynamicObject entry : invBillEntryList) {
                    DynamicObject owner = entry.getDynamicObject("owner");
                    if (owner != null) {
                        long ownerId = owner.getLong("id");
                        String ownerNum = owner.getString("number");
                        String ownerName = owner.getString("name");
                        ownerIds.add(ownerId);
                        ownerInfo.put(ownerId, new String[]{ownerNum, ownerName});
                        owners.add(ownerId);
                    }

                    // Location transfers gather only owner; other bill types also add outowner
                    // when it is set.
                    if (!"im_locationtransfer".equals(entityKey) && entry.getDynamicObject("outowner") != null) {
                        // 出库货主
                        DynamicObject outOwner = entry.getDynamicObject("outowner");
                        long outOwnerId = outOwner.getLong("id");
                        String outOwnerNum = outOwner.getString("number");
                        String outOwnerName = outOwner.getString("name");
                        ownerIds.add(outOwnerId);
                        ownerInfo.put(outOwnerId, new String[]{outOwnerNum, outOwnerName});
                        owners.add(outOwnerId);
                    }
                }
                billOwners.put((Long) entity.getBillPkId(), owners);
            }
        }
    }

    /**
     * 获得当前货主的核算开始日期、关账日期和初始化状态
     */
    private void getCloseDate() {
        try {
            // One call covers all owners of the batch; the result holds startDate, closeDate and
            // hasInit sub-maps keyed by owner id, and for start and close dates element 0 of each
            // value is the Date compared.
            Map<String, Map<Long, Object[]>> ownerCloseDate = (Map<String, Map<Long, Object[]>>) DispatchServiceHelper.invokeBizService("fi", "cal", "CalCloseService", "getOwnerCloseDate", new Object[]{ownerIds});
            startDateMap = ownerCloseDate.get("startDate");
            closeDateMap = ownerCloseDate.get("closeDate");
            hasInitMap = ownerCloseDate.get("hasInit");
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(ResManager.loadKDString("获取存货核算配置失败，请稍后再试或联系管理员。", "CloseDateHelper_6", "scmc-im-business", new Object[0]));
        }
    }

    /**
     * 校验计算后记账日期与存货核算成本账簿的核算当前期间的开始日期
     *
     * @param bookDate        记账日期
     * @param startDateValues [成本账簿开始日期，编码，名称]
     */
    private void isBeforeStartDate(ExtendedDataEntity entity, Date bookDate, Object[] startDateValues) {
        if (startDateValues == null || startDateValues.length <= 0) {
            return;
        }
        Date startDate = (Date) startDateValues[0];

        String entityName = this.getValidateContext().getBillEntityType().getName();

        // The rule flips with bill type: ordinary bills fail when the bookdate is before the start
        // date, and initial-stock bills fail when it is on or after it. Example: start date the
        // 1st and bookdate the day before fails an ordinary bill but passes an initial-stock one.
        if (bookDate.compareTo(startDate) < 0 && !"im_initbill".equals(entityName)) {

            addErrorMessage(entity,
                    String.format(ResManager.loadKDString("当前计算后记账日期“%1s”小于存货核算成本账簿（编码“%2s”，名称“%3s”）的核算当前期间的开始日期“%4s”。", "BillTplCalCloseCheckValidator_2", "scmc-im-opplugin", new Object[0]),
                            DateUtils.getDateString(bookDate), startDateValues[1], startDateValues[2], DateUtils.getDateString(startDate)));
        } else if (bookDate.compareTo(startDate) >= 0 && "im_initbill".equals(entityName)) {
            addErrorMessage(entity,
                    String.format(ResManager.loadKDString("当前计算后记账日期“%1s”大于等于存货核算成本账簿（编码“%2s”，名称“%3s”）的核算当前期间的开始日期“%4s”。", "BillTplCalCloseCheckValidator_3", "scmc-im-opplugin", new Object[0]),
                            DateUtils.getDateString(bookDate), startDateValues[1], startDateValues[2], DateUtils.getDateString(startDate)));
        }
    }

    /**
     * 校验计算后记账日期是否不晚于关账日期
     *
     * @param bookDate        计算后记账日期
     * @param closeDateValues 关账日期，货主编码、名称
     * @param ownerId         货主id
     */
    private void isAfterCloseDate(ExtendedDataEntity entity, Date bookDate, Object[] closeDateValues, Long ownerId) {
        if (closeDateValues == null || closeDateValues.length <= 0) {
            return;
        }
        Date closeDate = (Date) closeDateValues[0];
        // Equality counts as closed: with a close date of the 15th, a bookdate of the 15th gives
        // an error and the 16th passes.
        if (bookDate.compareTo(closeDate) <= 0) {
            // The code and name as kept in getAllOwnerIds.
            String[] ownerNumName = ownerInfo.get(ownerId);
            // getOperationName fills the last placeholder with the name of the operation being
            // run.
            addErrorMessage(entity,
                    String.format(ResManager.loadKDString("当前计算后记账日期“%1$s”小于等于货主（编码“%2$s”，名称“%3$s”）的核算关账日期“%4$s”，不能%5$s当前及以前记账日期单据，请先修改记账日期或者先反关账再进行操作。", "BillTplCalCloseCheckValidator_4", "scmc-im-opplugin", new Object[0]),
                            DateUtils.getDateString(bookDate), ownerNumName[0], ownerNumName[1], DateUtils.getDateString(closeDate), getOperationName()));
        }
    }
}
