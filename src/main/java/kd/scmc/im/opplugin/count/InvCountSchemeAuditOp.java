/*
 * Audits inventory count schemes. First, onPreparePropertys loads a fixed list of scheme fields
 * plus any field keys that extension plugins contribute through getFieldMap. Then
 * beginOperationTransaction requires a code rule for the im_invcountbill form. After that it
 * handles each scheme in one of two ways: it generates count tables in the current transaction
 * when parameter INV0014 is enabled, or it registers an asynchronous global session that passes
 * the scheme id to InvCountSchemeAuditService. Status gencountstatus is set here only on the
 * synchronous path.
 */
package kd.scmc.im.opplugin.count;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.constant.Propagation;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.helper.InvCountSchemeServiceHelper;
import kd.scmc.im.business.helper.SupplyChainParameterHelper;
import kd.sdk.scmc.im.extpoint.IInvCountSchemeAuditExpand;

/**
 * @Description 盘点方案审核操作插件
 */
public class InvCountSchemeAuditOp  extends AbstractOperationServicePlugIn {

    /**
     * Used only in syncInvCount, to record the full stack trace before the failure is rethrown.
     */
    private static Log logger = LogFactory.getLog(InvCountSchemeAuditOp.class);
    
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
        // These are the scheme fields the operation loads onto the data entities; removing one
        // leaves it unloaded when handleLogic reads the scheme.
        fieldKeys.addAll(Arrays.asList(new String[]{
        		"countzeroinv",
        		"dimension",
        		"dimensionentity",
        		"defaultvalue",
        		"counttype",
        		"schemename",
        		"warehouse",
        		"location",
        		"material",
        		"backupcondition",
        		"enddate",
        		"filterstring_tag",
        		"completestatus",
        		"enablecheck",
        		"accessnode",
        		"excludeenddate",
        		"nogenotherinout",
        		"mulorg",
        		"countsn",
        		"isnoinvcount",
        		"gencountstatus",
        		"sort",
        		"orderby"
        		}));
		// Only the keys of the merged extension map are added, and its values are ignored here; a
		// key equal to a fixed field is simply added to the list again.
		Map<String,String> fieldMap = getFieldMap();
		Set<String> countSchemeExpandKeys = fieldMap.keySet();
		fieldKeys.addAll(countSchemeExpandKeys);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    	super.beginOperationTransaction(e);
        // Checked once before the loop, so a missing rule fails the whole batch before any scheme
        // is processed or any session is registered.
        boolean codeExist = invcountBillCodeRuleIsExist();
        if (!codeExist) {
            throw new KDBizException(ResManager.loadKDString("请开启盘点表的编码规则。", "InvCountSchemeAuditOp_11", "scmc-im-opplugin", new Object[0]));
        }

        // 启用同步参数时直接生成盘点表，否则登记异步分布式事务
        DynamicObject[] invCountSchemeObjs = e.getDataEntities();
        // Read once per call, so all schemes in one batch take the same path.
        boolean isSyncInvCount = SupplyChainParameterHelper.isEnableScmParam("INV0014");
        for (DynamicObject dataEntity : invCountSchemeObjs) {
            if (isSyncInvCount) {
                this.syncInvCount(dataEntity);
            } else {
                // The id goes into the session twice, as a string in the business info and as a
                // long under key id in the service parameter; one session is opened per scheme.
                List<String> businessInfos = new ArrayList<>(1);
                long id = dataEntity.getLong("id");
                businessInfos.add(String.valueOf(id));
                CommonParam param = new CommonParam();
                param.put("id", id);
                this.createSession(businessInfos, param);
            }
        }

    }

    private void syncInvCount(DynamicObject dataEntity) {
        try {
            // Any exception is logged, then rethrown as KDBizException carrying only the original
            // message, which fails the operation.
            InvCountSchemeServiceHelper.getInstance().handleLogic(dataEntity);
        } catch (Exception ex) {
            logger.error(ResManager.loadKDString("审核盘点方案报错,无法生成盘点表，请检查各个盘点方案的设置情况。", "InvCountSchemeAuditServiceImpl_0", "scmc-im-mservice", new Object[0]), ex);
            throw new KDBizException(ex.getMessage());
        }
        // Reached only when handleLogic returns normally.
        dataEntity.set("gencountstatus", "B");
    }

    private void createSession(List<String> businessInfos, CommonParam param) {
        // REQUIRES_NEW opens a separate global session on the scm route; it is then tagged, given
        // the service registration and marked async, so the count tables are built outside this
        // transaction.
        ECGlobalSession.begin("im_invcountsche_audit", DBRoute.of("scm"), Propagation.REQUIRES_NEW);
        ECGlobalSession.setBusinessType("im_invcountsche_audit");
        ECGlobalSession.setBusinessInfo(businessInfos);
        ECGlobalSession.register("scmc", "im", "InvCountSchemeAuditService", param, null);
        ECGlobalSession.setAsync(Boolean.TRUE);
    }

    private boolean invcountBillCodeRuleIsExist() {
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        DynamicObject invCountObj = BusinessDataServiceHelper.newDynamicObject("im_invcountbill");
        // The check uses a blank new im_invcountbill object and an empty string, so it depends
        // only on whether a rule exists for that form, not on real bill data.
        return codeRuleService.isExist("im_invcountbill", invCountObj, "");
    }
	
	/**
	 * 获取实现了扩展接口的实现类，返回实现类中的fieldMap
	 * @return 所有扩展实现类的fieldMap合集
	 */
	private Map<String, String> getFieldMap() {
		// 初创接口代理实例
		PluginProxy<IInvCountSchemeAuditExpand> proxyPlugins =
				PluginProxy.create(IInvCountSchemeAuditExpand.class, "SCMC_IM_INV_COUNTSCHEMEAUDIT");
		List<IInvCountSchemeAuditExpand> plugins = proxyPlugins.getPlugins();
		// Merged with putAll in plugin order, so a later plugin wins when two plugins share a key;
		// with no plugins the map stays empty and nothing extra is loaded.
		Map<String, String> fieldMap = new HashMap<String,String>(16);
		// 调用实现类实例的方法
		for (IInvCountSchemeAuditExpand plugin : plugins) {
			fieldMap.putAll(plugin.getFieldMap());
		}
		return fieldMap;
	}

}
