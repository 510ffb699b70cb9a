/*
 * Prepares imported sales outbound bills by caching base data once per batch and then filling in
 * references row by row. cacheBaseData gathers customer, operator, group, product line and org
 * codes from every row, resolves an org id and fills three instance caches: contact ids keyed by
 * customer number and phone, product lines by number, and product lines by material number.
 * beforeImportBill then resolves salesperson and storekeeper fields and binds each entry's contact
 * from the contact cache. initEntryData fills a blank entry product line from the material cache,
 * and initBill2Qty zeroes downstream quantities.
 */
package kd.scmc.im.opplugin.tpl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;

/**
 *销售类单据的导入
 * 添加绑定关系的初始化处理
 */
@SdkDeprecated
public class SalOutBillImportOp extends BillTplImportOp {

	/**
	 * 客户联系人缓存，键为"客户编码_联系人电话"
	 */
	private Map<String, Object> cusLinkMansMap = new HashMap<>();

	/**
	 * 物料和产品线组的缓存
	 */
	private Map<String,DynamicObject> materProductlineMap = new HashMap<String, DynamicObject>(16);

	/**
	 * 产品线缓存
	 */
	private Map<String,DynamicObject> productlineMap = new HashMap<String, DynamicObject>(16);

	/**
	 * 缓存导入单据中的客户、业务员、产品线等基础数据
	 * 
	 * @param rowdatas
	 * @param logger
	 */
	@Override
	protected void cacheBaseData(List<ImportBillData> rowdatas, ImportLogger logger) {
		// The parent caches first; the sets below dedupe codes across rows, so several rows naming
		// one customer cause a single lookup.
		super.cacheBaseData(rowdatas, logger);
		Set<Object> recCustomerNums = new HashSet<Object>(16);
		Set<Object> bizOperatorNums = new HashSet<Object>(16);
		Set<Object> bizOpergrpnumbers = new HashSet<Object>(16);
		Set<Object> productlineNums = new HashSet<Object>(16);
		Set<Object> orgNumbers =  new HashSet<Object>(16);

		// 收集各行单据中的基础资料编码
		for (ImportBillData rowdata : rowdatas) {
		    // Customer always reads "number"; every other reference reads the key named by its own
		    // "importprop" entry, defaulting to "number", e.g. {"importprop":"name","name":"X"}
		    // contributes "X". An absent field or a null value adds nothing.
		    JSONObject data = rowdata.getData();

            Map<String, Object> customer = (Map<String, Object>) data.get("customer");
            if (customer != null && customer.get("number") != null) {
            	recCustomerNums.add(customer.get("number"));
            }

            Map<String, Object> bizOperator = (Map<String, Object>) data.get("bizoperator");
			if (bizOperator != null && bizOperator
					.get((String) bizOperator.getOrDefault("importprop", "number")) != null) {
				bizOperatorNums.add(bizOperator
						.get((String) bizOperator.getOrDefault("importprop", "number")));
			}

			Map<String, Object> bizOpergrp = (Map<String, Object>) data.get("bizoperatorgroup");
			if (bizOpergrp != null && bizOpergrp
					.get((String) bizOpergrp.getOrDefault("importprop", "number")) != null) {
				bizOpergrpnumbers.add(bizOpergrp
						.get((String) bizOpergrp.getOrDefault("importprop", "number")));
			}

			// Storekeeper codes share the set with salesperson codes, and storekeeper groups share
			// with sales groups, so one cache4BizOperator call resolves both.
			Map<String, Object> operator = (Map<String, Object>) data.get("operator");
			if (operator != null && operator
					.get((String) operator.getOrDefault("importprop", "number")) != null) {
				bizOperatorNums.add(operator
						.get((String) operator.getOrDefault("importprop", "number")));
			}

			Map<String, Object> operatorGroup = (Map<String, Object>) data.get("operatorgroup");
			if (operatorGroup != null && operatorGroup
					.get((String) operatorGroup.getOrDefault("importprop", "number")) != null) {
				bizOpergrpnumbers.add(operatorGroup
						.get((String) operatorGroup.getOrDefault("importprop", "number")));
			}

			Map<String, Object> productline = (Map<String, Object>) data.get("productline");
			if (productline != null && productline
					.get((String) productline.getOrDefault("importprop", "number")) != null) {
				productlineNums.add(productline
						.get((String) productline.getOrDefault("importprop", "number")));
			}

			Map<String, Object> orgMap = (Map<String, Object>) data.get("org");
			if (orgMap != null && orgMap.get((String) orgMap.getOrDefault("importprop", "number")) != null) {
				orgNumbers.add(orgMap.get((String) orgMap.getOrDefault("importprop", "number")));
			}

        }

		// All collected org codes go into one IN filter and a single org record is loaded; with no
		// match the method returns before any of the three cache calls, leaving those caches
		// unfilled.
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
				"id",
				new QFilter("number", "in",orgNumbers).toArray());
		if (null==org){
			return;
		}
		Long orgId = org.getLong("id");
		cache4Customer(recCustomerNums);
		cache4BizOperator(bizOperatorNums, bizOpergrpnumbers,orgId);
		cache4Productline(productlineNums);
	}

    /**
     * 缓存产品线信息
     * @param productlineNums
     */
	private void cache4Productline(Set<Object> productlineNums){
		// An empty code set skips the query; loaded product lines are stored under their own
		// number.
		if (CollectionUtils.isNotEmpty(productlineNums)){
			QFilter qFilter = new QFilter("number", "in",productlineNums);
			Map<Object,DynamicObject> productlines = BusinessDataServiceHelper.loadFromCache("bd_productline",
					"id,name,number", qFilter.toArray());
			for(Map.Entry<Object, DynamicObject> mapEntry : productlines.entrySet()) {
				DynamicObject productlineDym = mapEntry.getValue();
				String productlineNum = productlineDym.getString("number");
				if (productlineDym != null) {
					productlineMap.put(productlineNum, productlineDym);
				}
			}
		}

		// Material numbers are the keys of the inner maps of the inherited materialDymOrgMap,
		// merged across all its entries so each number is queried once.
		Set<String> materielNumbers = new HashSet<String>(16);
		for(Map.Entry<String, Map<String,DynamicObject>> orgEntry : materialDymOrgMap.entrySet()) {
			Map<String,DynamicObject> materielMap =  orgEntry.getValue();
			if (materielMap !=null){
				materielNumbers.addAll(materielMap.keySet());
			}
		}

		// Each material's product line is stored under the material number; a material without one
		// gets no entry, so initEntryData leaves its rows unchanged.
		if (CollectionUtils.isNotEmpty(materielNumbers)){
			QFilter qFilter = new QFilter("number", "in",materielNumbers);
			Map<Object,DynamicObject> materials = BusinessDataServiceHelper.loadFromCache("bd_material",
					"number,productline", qFilter.toArray());
			for(Map.Entry<Object, DynamicObject> mapEntry : materials.entrySet()) {
				DynamicObject materielDym = mapEntry.getValue();
				String materielNumber = materielDym.getString("number");
				DynamicObject productlineDym = materielDym.getDynamicObject("productline");
				if(null != productlineDym) {
					materProductlineMap.put(materielNumber,productlineDym);
				}
			}
		}
	}

    /**
     * 处理分录中客户联系人的绑定关系
     * @param rowdata
     */
    private void importSalBindData(ImportBillData rowdata){
        // Each "billentry" row is passed with the bill header to update4Customer, which edits the
        // row maps in place; the list is then put back under the same key.
        JSONObject data = rowdata.getData();
        List<Map<String, Object>> listData = (List<Map<String, Object>>) data.get("billentry");
        for (Map<String, Object> row : listData) {
            update4Customer(data,row);
        }
        data.put("billentry", listData);

    }


	/**
	 * 处理销售单据中跟绑定关系相关字段的数据初始值
	 * @param rowdatas
	 * @param logger
	 */
	@Override
	protected void beforeImportBill(List<ImportBillData> rowdatas, ImportLogger logger) {

		super.beforeImportBill(rowdatas, logger);

		// Localized salesperson and sales group labels go with the field keys to
		// update4BizOperator for bizoperator and bizoperatorgroup; the storekeeper pair below does
		// the same for operator and operatorgroup.
		String saleName = ResManager.loadKDString("销售员", "SalOutBillImportOp_0", "scmc-im-opplugin",
				new Object[0]);
		String saleGroupName = ResManager.loadKDString("销售组", "SalOutBillImportOp_1", "scmc-im-opplugin",
				new Object[0]);
		update4BizOperator(rowdatas, "bizoperator", "bizoperatorgroup", logger, saleName, saleGroupName);

		String manageName = ResManager.loadKDString("库管员", "SalOutBillImportOp_2", "scmc-im-opplugin",
				new Object[0]);
		String manageGroupName = ResManager.loadKDString("库管组", "SalOutBillImportOp_3", "scmc-im-opplugin",
				new Object[0]);
		update4BizOperator(rowdatas, "operator", "operatorgroup", logger, manageName, manageGroupName);

		// Contacts are bound after operators and read cusLinkMansMap filled in cacheBaseData; if
		// that cache is empty, every entry loses its reclinkman.
		for (ImportBillData rowdata : rowdatas) {
            importSalBindData(rowdata);
        }
	}

	/**
	 * 根据客户编码和联系人电话匹配客户联系人
	 * @param data 销售单据数据
	 * @param entry 销售分录
	 */
	private void update4Customer(JSONObject data,Map<String, Object> entry) {

		Map<String, Object> reclinkman = (Map<String, Object>) entry.get("reclinkman");
		Map<String, Object> customer = (Map<String, Object>) data.get("customer");

		if (reclinkman != null) {
			// With no customer on the bill no contact can match, so the entry's contact is dropped
			// rather than imported unresolved.
			if (customer == null) {
				entry.remove("reclinkman");
				return;
			}
			Object recCusNum = customer.get("number");
			Object recLinkmanNum = reclinkman.get("phone");
			// The key mirrors cache4Customer: customer number "C1" and phone "555" give "C1_555".
			String key = recCusNum + "_" + recLinkmanNum;
			Object cuslinkManId = cusLinkMansMap.get(key);

			// An unmatched contact is removed; a match writes the contact id into the existing
			// map.
			if (cuslinkManId == null) {
				entry.remove("reclinkman");
				return;
			}
			reclinkman.put("id", cuslinkManId);
		}
	}

	/**
	 * An empty code set skips both queries; otherwise contact ids are cached for every customer
	 * found by number.
	 */
	private void cache4Customer(Set<Object> recCustomerNums) {
		if (recCustomerNums.isEmpty())
			return;

		DynamicObjectCollection recCustomers = QueryServiceHelper.query("bd_customer", "id,number",
				new QFilter[] { new QFilter("number", "in", recCustomerNums) });

		// Maps customer id back to number, because contacts carry only the customer id while
		// lookup keys use the number.
		Map<Long, String> cusMap = new HashMap<Long, String>(16);
		for (DynamicObject recCustomer : recCustomers) {
			cusMap.put(Long.parseLong(recCustomer.getString("id")), recCustomer.getString("number"));
		}

		if (!cusMap.isEmpty()){
			DynamicObjectCollection cusLinkMans = QueryServiceHelper.query("bd_customerlinkman",
					"customerid,id,contactperson,phone",
					new QFilter[] {
							new QFilter("customerid", "in", cusMap.keySet())});

			for (DynamicObject cusLinkMan : cusLinkMans) {
				// If one customer has two contacts with the same phone, the later row overwrites
				// the earlier and only one id is kept per key.
				String key = cusMap.get(Long.parseLong(cusLinkMan.getString("customerid")))+"_"+cusLinkMan.getString("phone");
				cusLinkMansMap.put(key, cusLinkMan.getLong("id"));
			}
		}
	}

	/**
	 * After the parent's setup, each imported entry starts with zero verified, returned and
	 * price-joined quantities and zero remaining return and price-join quantities, in both the
	 * bill unit and the base unit.
	 */
	@Override
	protected void initBill2Qty(Map<String, Object> data, List<Map<String, Object>> listData, ImportLogger logger) {
		super.initBill2Qty(data, listData, logger);
		for (Map<String, Object> entry : listData) {
			entry.put("unverifyqty", BigDecimal.ZERO);
			entry.put("verifyqty", BigDecimal.ZERO);
			
			entry.put("returnqty", BigDecimal.ZERO);
			entry.put("remainreturnqty", BigDecimal.ZERO);
			
			entry.put("joinpriceqty", BigDecimal.ZERO);
			entry.put("remainjoinpriceqty", BigDecimal.ZERO);
			
			entry.put("unverifybaseqty", BigDecimal.ZERO);
			entry.put("verifybaseqty", BigDecimal.ZERO);
			entry.put("remainjoinpricebaseqty", BigDecimal.ZERO);
			entry.put("joinpricebaseqty", BigDecimal.ZERO);
			entry.put("remainreturnbaseqty", BigDecimal.ZERO);
			entry.put("returnbaseqty", BigDecimal.ZERO);
			
		}

	}

	@Override
	protected void initEntryData(JSONObject data, Map<String, Object> row) {
		super.initEntryData(data, row);
		Map<String, Object> productline = (Map<String, Object>) row.get("productline");
		Map<String, Object> material = (Map<String, Object>) row.get("material");
		if(productline == null && material != null) {
			// The material is matched by its "number" key whatever its importprop says; a missing
			// number becomes "" and finds nothing.
			String materielNumber = (String) material.getOrDefault("number","");
			DynamicObject productlineDym = materProductlineMap.get(materielNumber);
			if(null != productlineDym){
				// The new map uses importprop "number" so the import resolves the product line by
				// number, with its name copied alongside.
				Map<String, Object> initProductlineMap = new HashMap<>(4);
				initProductlineMap.put("importprop","number");
				initProductlineMap.put("number", productlineDym.getString("number"));
				initProductlineMap.put("name", productlineDym.getString("name"));
				row.put("productline",initProductlineMap);
			}
		}
	}

}
