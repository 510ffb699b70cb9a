/*
 * After an inventory bill operation's transaction, collects the bills that involve two different
 * profit centers and hands their ids to the InterProfitPriceECService through an asynchronous EC
 * global session. endOperationTransaction stops early when the "ismoperate" option is "true" or
 * when no im_invdbparam row sets ism_profit_settle to "true". callECService first reads the
 * supply-side profit center field from pca_profitmapping once per batch, then asks needSettle
 * about each bill. needSettle looks at each entry and may fall back to isInnerPurSalMatch, and
 * execute opens and fills the session for the selected bills.
 */
package kd.scmc.im.opplugin.innerdeal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.constant.GlobalSessionType;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;

public class InnerProfitSettleOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(InnerProfitSettleOp.class);

    /** 事件场景code */
    private static final String SCENES_CODE = "ism_interprofitprice";

    private static final String SERVICE_NAME = "InterProfitPriceECService";

    private static final String PROFIT_MAPPING_ENTITY = "pca_profitmapping";

    private static final String ENTITY_SALOUTBILL = "im_saloutbill";

    private static final String ENTITY_PURINBILL = "im_purinbill";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("isvirtualbill");
        fieldKeys.add("billentry.profitcenter");
        fieldKeys.add("billentry.cprofitcenter");
        fieldKeys.add("billentry.logisticsbill");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        OperateOption option = this.getOption();
        // A missing option falls back to "false", so settlement only stops when the caller passes
        // "ismoperate" as "true" in any letter case.
        boolean isIgnore = "true".equalsIgnoreCase(option.getVariableValue("ismoperate", "false"));
        if (isIgnore) {
            return;
        }
        if (notEnableProfit()) {
            return;
        }
        callECService(e.getDataEntities());
    }

    /**
     * True when no parameter row holds key ism_profit_settle with value "true", which makes
     * inter-profit settlement off by default.
     */
    private boolean notEnableProfit() {
        return !QueryServiceHelper.exists("im_invdbparam",
                new QFilter("key", "=", "ism_profit_settle").and("value", "=", "true").toArray());
    }

    private void callECService(DynamicObject[] entities) {
        if (entities == null || entities.length == 0) {
            return;
        }
        
        // 获取单据信息
        BillEntityType entityType = (BillEntityType)entities[0].getDataEntityType();
        // The entity name is used three ways: to choose the profit mapping config, as the
        // "entitytype" parameter, and as the prefix of each business info string.
        String entityTypeStr = entityType.getName();
        String idKey = entityType.getPrimaryKey().getName();
        
        // 供货方的利润中心字段配置，一次查询，避免循环中重复查询
        String supProfitField = this.getSupplyProfitField(entityTypeStr);
        
        // billIds and bussinesInfos are filled together, so both lists have the same length and
        // order.
        List<Long> billIds = new ArrayList<>(entities.length);
        List<String> bussinesInfos = new ArrayList<>(entities.length);
        for (DynamicObject entity : entities) {
            // 01：获取单据ID
            long id = entity.getLong(idKey);

            // 02：检查是否需要调用事务
            if (this.needSettle(entity, entityTypeStr, supProfitField)) {
                billIds.add(id);
                // Business info takes the form entityName#id, for example "im_saloutbill#1001".
                bussinesInfos.add(entityTypeStr + "#" + id);
            }
        }
        
        // When no bill needs settling, no session is opened.
        if (billIds.isEmpty()) {
            return;
        }
        
        // 组装调用参数
        CommonParam param = new CommonParam();
        param.put("entitytype", entityType.getName());
        // The ids are sent as a JSON array string, for example "[1001,1002]".
        param.put("ids", SerializationUtils.toJsonString(billIds));
        param.put("curuserid", RequestContext.get().getUserId());
        
        // 事务调用
        try {
            // Any failure while building the session is rethrown as a KDBizException that carries
            // the full stack trace text.
            InnerProfitSettleOp.execute(entityType.getDBRouteKey(), bussinesInfos, param);
        }catch(Exception error) {
            throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(error));
        }
    }
    
    /**
     * Returns true at the first entry that qualifies. Virtual bills, bills with no entries, and
     * bills whose entries all fail the checks return false.
     */
    private boolean needSettle(DynamicObject entity, String entityTypeStr, String supProfitField) {
        // 判断是否虚拟单据
        if(entity.getBoolean("isvirtualbill")) {
            return false;
        }
        
        DynamicObjectCollection entries = entity.getDynamicObjectCollection("billentry");
        if(entries == null || entries.isEmpty()) {
            return false;
        }
        
        for (DynamicObject entry : entries) {
            // 利润中心
            DynamicObject profitCenter = entry.getDynamicObject("profitcenter");
            // 对方利润中心
            DynamicObject cProfitCenter = entry.getDynamicObject("cprofitcenter");
            
            // 获取ID，空则0
            long profitId = (profitCenter != null ? profitCenter.getLong("id") : 0);
            long cProfitId = (cProfitCenter != null ? cProfitCenter.getLong("id") : 0);
            
            // 利润中心和对方利润中心均为空，直接跳过
            if(profitId == 0 && cProfitId == 0) {
                continue;
            }
            
            // 物流单据直接跳过
            boolean isLogistics = entry.getBoolean("logisticsbill");
            if(isLogistics) {
                continue;
            }
            
            // 利润中心与对方利润中心均有值，且不一致，则表明是内部交易
            if(profitId != 0 && cProfitId != 0 && profitId != cProfitId){
                return true;
            }
            
            // 未配置供货方利润中心字段，跳过
            if(supProfitField == null) {
                continue;
            }
            
            // 供货方利润中心有值而需求方利润中心为空，同样需要发起结算
            if(isInnerPurSalMatch(entry, entityTypeStr, supProfitField)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Strips any path prefix from the configured field. For example, "billentry.cprofitcenter"
     * becomes "cprofitcenter", and the other profit center field, "profitcenter", is then taken as
     * the demand side. The entry matches when supply id 5 is present and the demand side is empty
     * (id 0).
     */
    private boolean isInnerPurSalMatch(DynamicObject entry, String entityTypeStr, String supProfitField) {
        // 仅处理销售出库单、采购入库单
        if(!ENTITY_SALOUTBILL.equals(entityTypeStr) && !ENTITY_PURINBILL.equals(entityTypeStr)) {
            return false;
        }
        
        // 供货方字段取配置字段名，需求方字段取另一个利润中心字段
        String entryFieldKey = supProfitField.contains(".") 
                ? supProfitField.substring(supProfitField.lastIndexOf('.') + 1)
                : supProfitField;
        // Any configured key other than "profitcenter" makes "profitcenter" the demand-side field.
        String demFieldKey = "profitcenter".equals(entryFieldKey) ? "cprofitcenter" : "profitcenter";
        
        // 分别获取供货方利润中心、需求方利润中心
        DynamicObject supProfit = entry.getDynamicObject(entryFieldKey);
        DynamicObject demProfit = entry.getDynamicObject(demFieldKey);
        
        // 获取ID，空则0
        long supProfitId = (supProfit != null ? supProfit.getLong("id") : 0);
        long demProfitId = (demProfit != null ? demProfit.getLong("id") : 0);
        
        // 供货方利润中心不为0，而需求方利润中心为0
        return  supProfitId > 0 && demProfitId == 0;
    }
    
    /**
     * Only sales-out and purchase-in bills have a mapping. Other entity types get null, which
     * leaves needSettle with only the rule that both profit centers are set and differ.
     */
    private String getSupplyProfitField(String entityTypeStr) {
        // 仅处理销售出库单、采购入库单
        if(!ENTITY_SALOUTBILL.equals(entityTypeStr) && !ENTITY_PURINBILL.equals(entityTypeStr)) {
            return null;
        }
        
        // 获取供货方利润中心判定配置数据项
        DynamicObjectCollection results = QueryServiceHelper.query(PROFIT_MAPPING_ENTITY, "profitcenterkey",
            new QFilter("bill.number", "=", entityTypeStr).and("enable", "=", "1").toArray());
        // 尝试获取供货方利润中心判定配置数据项
        if (results != null && !results.isEmpty()) {
            // When several enabled mapping rows exist for the bill, only the first row returned is
            // used.
            return results.get(0).getString("profitcenterkey");
        }
        
        // 未找到则告警
        log.info("未找到单据[" + entityTypeStr + "]的利润中心判定配置");
        return null;
    }
    
    /**
     * Opens a combination-type EC global session on the given DB route, then registers the
     * "scmc"/"ism" service with the parameters. It then sets the business type and, when present,
     * the business info, and marks the session asynchronous.
     */
    public static void execute(String dbRoute, List<String> businessInfo, Param param) throws Exception {
        ECGlobalSession.begin(SCENES_CODE, DBRoute.of(dbRoute), GlobalSessionType.COMBINATION);
        ECGlobalSession.register("scmc", "ism", SERVICE_NAME, param, null, (String) null);
        ECGlobalSession.setBusinessType("InnerProfitSettleOp");
        // From callECService this list is never empty, because the method returns earlier when no
        // bill qualifies.
        if (CollectionUtils.isNotEmpty(businessInfo)) {
            ECGlobalSession.setBusinessInfo(businessInfo);
        }
        ECGlobalSession.setAsync(true);
    }
}
