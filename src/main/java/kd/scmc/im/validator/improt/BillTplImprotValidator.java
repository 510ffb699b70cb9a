/*
 * Checks inventory bills that arrive with an import, web API or mobile creation type, and reports
 * problems as error messages on each bill. validate makes three passes over dataEntities. The
 * first collects ids of bill types, business types, line types, materials, suppliers, customers,
 * orgs and warehouses, then loads each set in batches into member maps and builds org-warehouse
 * key sets. The second runs the per-bill check methods, which only read those maps. The third
 * checks auxiliary properties for the bills listed in needCheckBills. The member maps, entityName
 * and the location cache are filled inside validate, so the check methods depend on validate
 * having loaded them first.
 */
package kd.scmc.im.validator.improt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.BizTypeHelper;
import kd.scmc.im.business.helper.importdata.ImptDataSourceHelper;
import kd.scmc.im.business.helper.importdata.ImptValidateHelper;
import kd.scmc.im.business.helper.linetype.BillTypeMaterialHelper;
import kd.scmc.im.business.helper.linetype.LineTypeParam;
import kd.scmc.im.business.pojo.ValidateResult;
import kd.scmc.im.enums.EnableStatusEnum;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.IMStringUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 单据模板导入校验器。
 */
@SdkDeprecated
public class BillTplImprotValidator extends AbstractValidator {
	
	private static final Log logger = LogFactory.getLog(BillTplImprotValidator.class);

	/**
	 * Master material ids whose material enables auxiliary properties, added by
	 * cacheAuxtyMaterials during the first pass for bills in needCheckBills. getMaterialToAuxptys
	 * reads this set only once, so it must be complete before the first call.
	 */
	private Set<Long> useAuxtyMaterials = new HashSet<>(16);

	/**
	 * 物料辅助属性数据.
	 */
	private Map<String, Object> auxptyData;

	/**
	 * Only bills whose billcretype equals one of these three strings are checked; validate skips
	 * every other value in both the first and second pass.
	 */
	private static final String importBillCreType = "1";
	private static final String webApiBillCreType = "3";
	private static final String mobilBillCreType = "4";
	/**
	 * Compared with the "enable" value of materials, bill types, business types and line types;
	 * any other value gets the disabled message.
	 */
	private static final String enableStatus = "1";
	/**
	 * Compared with the "status" value of materials and bill types; any other value gets the
	 * not-audited message.
	 */
	private static final String STATUS = "C";
	private static final String SCMC = "scmc-im-opplugin";
	
	/**
	 * Each map is keyed by primary key value and is replaced by the result of queryDataByIds after
	 * the first pass. A map stays empty when no id was collected, so lookups return null and the
	 * checks that read it skip that value.
	 */
	private Map<Object, Object> billTypeMap = new HashMap<>(16);
	private Map<Object, Object> bizTypeMap = new HashMap<>(16);
	private Map<Object, Object> lineTypeMap = new HashMap<>(16);
	private Map<Object, Object> materialMap = new HashMap<>(16);
	private Map<Object, Object> supplierMap = new HashMap<>(16);	
	/**
	 * Loaded from the entity named by entityName, so it holds suppliers for the purchase forms or
	 * customers for the sales-out form; checkSupplier and checkCustomer look up header and entry
	 * partners here.
	 */
	private Map<Object, Object> supplierOrCustomerMap = new HashMap<>(16);
	
	/**
	 * Keyed by business type id with LineTypeParam values, loaded by queryDataByIds with an empty
	 * entity name; when it is empty, checkBizAndLineType stops before any line type check.
	 */
	private Map<Object, Object> lineTypeByBillType = new HashMap<>(16);

	/**
	 * Purchase-in and purchase-receipt bills whose bill type number matches one of these two
	 * values only accept materials flagged farmproducts, as checked in checkMaterial.
	 */
	private static final String FARMPURBILLTYPENUM = "im_PurInBill_FARM_BT_S";

	private static final String FARMPURRECBILLTYPENUM = "im_PurRecBill_FARM_BT_S";
	
	/**
	 * Set by cacheSupplierOrCustomer for each purchase or sales-out bill, so the last such bill
	 * decides which entity supplierOrCustomerMap is loaded from.
	 */
	private String entityName = "";
	
	// 缓存仓库以及关联的仓位id
	private Map<Long, Set<Long>> whIdToLocationIdsMap = new HashMap<>(64);

	// 导入时需要校验辅助属性的单据标识
	private static String[] needCheckBills = { "im_transapply", "im_locationtransfer", "im_initbill", "im_materialreqbill" };

	/**
	 * 单据模板导入校验，对页面导入、webapi和移动端创建的单据逐条校验，不通过时添加错误信息。
	 */
	@Override
	public void validate() {
		// The trace span is closed by try-with-resources even when a check throws.
		try (TraceSpan span = Tracer.create("BillTplImprotValidator", "validate")) {
			Set<Object> orgIds = new HashSet<>(dataEntities.length);
			Set<Object> outOrgIds = new HashSet<>(dataEntities.length*20);
			Set<Object> inOrgIds = new HashSet<>(dataEntities.length*20);
			Set<Object> bizOrgIds = new HashSet<>(dataEntities.length*20);
			Set<Object> warehIds = new HashSet<>(dataEntities.length*20);
			Set<Object> inWarehIds = new HashSet<>(dataEntities.length*20);
			Set<String> allWareHouseSet = new HashSet<>(dataEntities.length*20);
			Set<String> inWareHouseSet = new HashSet<>(dataEntities.length*20);
			Set<String> outWareHouseSet = new HashSet<>(dataEntities.length*20);
			// Bill type primary key to the business type ids allowed for it. Each bill type is
			// fetched from BizTypeHelper only once, and checkBizAndLineType relies on an entry for
			// every bill type collected here.
			Map<Object, List<Object>> billType2BizTypesMap = new HashMap<>(dataEntities.length);
			Set<Object> billTypeIds = new HashSet<>(dataEntities.length);
			Set<Object> bizTypeIds = new HashSet<>(dataEntities.length);
			Set<Object> lineTypeIds = new HashSet<>(dataEntities.length*20);
			Set<Object> materialIds = new HashSet<>(dataEntities.length*20);
			Set<Object> supplierIds = new HashSet<>(dataEntities.length*20);
			Set<Object> supplierOrCustomerIds = new HashSet<>(dataEntities.length*20);
			// 本次校验用例中需要校验辅助属性的单据
			List<ExtendedDataEntity> checkAuxptyEntitys = new ArrayList<>();
			Set<Long> auptyIds = new HashSet<>();
			// After the first pass this holds the form of the last entity read. The warehouse-set
			// and form branches after the loop, and the EAS and init-bill tests in the second
			// pass, assume every entity in the batch has the same form.
			String formId = "";
			
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject invBill = dataEntity.getDataEntity();
				String billCreType = invBill.getString("billcretype");
				// Assigned before the creation-type filter, so bills that are skipped still set
				// formId.
				formId = invBill.getDataEntityType().getName();
				
				// 只校验页面导入、webapi和移动端的单据，其他方式导入不校验
				if (!(importBillCreType.equals(billCreType) || webApiBillCreType.equals(billCreType) 
						|| mobilBillCreType.equals(billCreType)) ) {
					continue;
				}
				
				// 在需要校验辅助属性的单据上缓存使用辅助属性物料
				boolean checkAuxpty = Arrays.asList(needCheckBills).contains(formId);
				if(checkAuxpty){
					// 缓存需要校验的辅助属性单据
					checkAuxptyEntitys.add(dataEntity);
					
					DynamicObjectCollection billentrys = invBill.getDynamicObjectCollection("billentry");
					for (DynamicObject entry : billentrys) {
						// The raw auxpty_id of every entry is collected, even when no auxiliary
						// property object is set, so checkAuxpty can test whether the id exists
						// among the loaded records.
						auptyIds.add(entry.getLong("auxpty_id"));
						cacheAuxtyMaterials(entry);
					}
				}
				
				// 缓存校验使用到的基础数据和单据信息
				// 单据类型校验
				if (!("im_initbill".equals(formId))) {
					// Init bills collect neither bill nor business types, which matches the second
					// pass skipping checkBizAndLineType for them.
					DynamicObject importBillType = invBill.getDynamicObject("billtype");
					if(importBillType != null) {
						Object pkValue = importBillType.getPkValue();
						billTypeIds.add(pkValue);
						if(billType2BizTypesMap.get(pkValue) == null) {
							// The map is filled on first sight of a bill type, so bills sharing a
							// type query the helper once.
							billType2BizTypesMap.put(pkValue, BizTypeHelper.getBizTypeIds(pkValue, invBill.getDataEntityType().getName()));
						}
					}
					
					// 业务类型校验
					DynamicObject importBizType = invBill.getDynamicObject("biztype");
					if (importBizType != null) {
						Object bizTypePkValue = importBizType.getPkValue();
						bizTypeIds.add(bizTypePkValue);
					}
				}
				
				
				// 单据体校验
				DynamicObjectCollection collect = invBill.getDynamicObjectCollection("billentry");
				
				DynamicObject org = invBill.getDynamicObject("org");
				// 组织通用校验
				if (org != null) {
					Object orgId = org.getPkValue();
					orgIds.add(orgId);
				}
				
				if ("im_materialreqbill".equals(formId)) {
					// Material requisition bills check warehouses against the business org instead
					// of the header org, so those ids are kept separately and swapped in after the
					// loop.
					DynamicObject bizOrg = invBill.getDynamicObject("bizorg");
					if (bizOrg != null) bizOrgIds.add(bizOrg.getPkValue());
				}
				
				for (DynamicObject entry : collect) {
					if (!"im_initbill".equals(formId)) {
						DynamicObject importLineType = entry.getDynamicObject("linetype");
						// 行类型校验
						if (importLineType != null) {
							Object lineTypePkValue = importLineType.getPkValue();
							lineTypeIds.add(lineTypePkValue);
						}
					}
						
					// 物料校验
					DynamicObject importMaterialInfo = entry.getDynamicObject("material");
					
					if (importMaterialInfo != null) {
						// Runs during validation and changes the bill: entries whose material is
						// not lot-managed get their lot number cleared before any check.
						updateLotNum(entry, importMaterialInfo);
						DynamicObject masterMaterial = importMaterialInfo.getDynamicObject("masterid");
						if (masterMaterial != null) {
							// Materials are collected by master id because checkMaterial and
							// checkBizAndLineType look up materialMap with the master material's
							// primary key.
							Object materialPKValue = masterMaterial.getPkValue();
							materialIds.add(materialPKValue);					
						}
					}
										
					if ("im_transapply".equals(formId) || "im_materialreqbill".equals(formId)) {
						BigDecimal qty = entry.getBigDecimal("qty");
						BigDecimal qtyUnit2nd = entry.getBigDecimal("qtyunit2nd");
						// A missing quantity counts as zero before checkQty, and each failing
						// entry adds its own message, so one bill can collect several quantity
						// errors.
						qty = qty == null ? BigDecimal.ZERO : qty;
						qtyUnit2nd = qtyUnit2nd == null ? BigDecimal.ZERO : qtyUnit2nd;
						ValidateResult valResultInfo = ImptValidateHelper.checkQty(qty, qtyUnit2nd);
						if (!valResultInfo.getIsVaild()) {
							this.addErrorMessage(dataEntity, valResultInfo.getValResult());
						}
					}
					
					DynamicObject warehouse = entry.getDynamicObject("warehouse");
					if ("im_transapply".equals(formId)) {
						DynamicObject outOrg = entry.getDynamicObject("outorg");
						DynamicObject inOrg = entry.getDynamicObject("inorg");
						// Transfer application orgs are entry fields and are kept apart: the out
						// org pairs with warehIds, and the in org pairs with inWarehIds.
						if (outOrg != null) outOrgIds.add(outOrg.getPkValue());
						if (inOrg != null)  inOrgIds.add(inOrg.getPkValue());
						
						DynamicObject inWarehouse = entry.getDynamicObject("inwarehouse");
						// The in warehouse id goes to inWarehIds while the entry's "warehouse"
						// (the out side) is added to warehIds below.
						if (inWarehouse != null) inWarehIds.add(inWarehouse.getLong("id"));
						// 调出、调入仓库都未填写时跳过
						if(inWarehouse == null && warehouse ==null){
						  // Skips the rest of the loop body for this entry, which would otherwise
						  // only add the out warehouse id.
						  continue;
						}
					}
					
					// Inspection bills add three more warehouse fields to warehIds so a single
					// org-warehouse query covers all four fields that check4Location later checks.
					if("im_invinspectbill".equals(formId)) {
						DynamicObject outWarehouse = entry.getDynamicObject("outwarehouse");
						if (outWarehouse != null) {
							warehIds.add(outWarehouse.getLong("id"));
						}
						DynamicObject qualifiedWarehouse = entry.getDynamicObject("qualifiedwarehouse");
						
						if (qualifiedWarehouse != null) warehIds.add(qualifiedWarehouse.getLong("id"));
						DynamicObject unQualifiedWarehouse = entry.getDynamicObject("unqualifiedwarehouse");
						
						if (unQualifiedWarehouse != null) {
							warehIds.add(unQualifiedWarehouse.getLong("id"));
						}
					}
					
					// Entries without a warehouse contribute no id; check4Location also ignores
					// them because checkWareHouse returns on a null warehouse.
					if (warehouse == null) continue;
					warehIds.add(warehouse.getLong("id"));
				}
				
				// 缓存表头供应商及供应商类型的货主
				supplierIds.addAll(cacheSupplier(invBill, formId));
				
				// Besides returning ids, this call sets entityName for purchase and sales-out
				// forms.
				Set<Object> supplierCodeIds = cacheSupplierOrCustomer(invBill, formId);
				supplierOrCustomerIds.addAll(supplierCodeIds);
				
			}
			
			// 缓存数据
			// 单据类型校验
			if (!billTypeIds.isEmpty()) {
				billTypeMap = queryDataByIds(billTypeIds, "bos_billtype");
			}
			
			// 业务类型校验
			if (!bizTypeIds.isEmpty()) {
				bizTypeMap = queryDataByIds(bizTypeIds, "bd_biztype");
				// The empty entity name makes queryDataByIds fetch the line types allowed per
				// business type instead of loading an entity.
				lineTypeByBillType = queryDataByIds(bizTypeIds, "");
			}
			
			// 行类型校验
			if (!lineTypeIds.isEmpty()) {
				lineTypeMap = queryDataByIds(lineTypeIds, "bd_linetype");
			}
			
			// 物料校验
			if (!materialIds.isEmpty()) {
				materialMap = queryDataByIds(materialIds, "bd_material");
			}
			
			// 供应商校验
			if (!supplierIds.isEmpty()) {
				supplierMap = queryDataByIds(supplierIds, "bd_supplier");
			}
			
			// 供应商客户校验
			if (!supplierOrCustomerIds.isEmpty()) {
				// entityName is only set when a purchase or sales-out bill was seen, which is also
				// the only case where this set is non-empty.
				supplierOrCustomerMap = queryDataByIds(supplierOrCustomerIds, entityName);
			}
			
			// A transfer application is checked on two sides: out pairs are built from outOrgIds
			// and warehIds, in pairs from inOrgIds and inWarehIds. Every other form uses one set
			// built from orgIds and warehIds.
			if ("im_transapply".equals(formId)) {
				inWareHouseSet = getAllWareHouseSet(inOrgIds, inWarehIds);
				outWareHouseSet = getAllWareHouseSet(outOrgIds, warehIds);
			}else {
				
				if ("im_materialreqbill".equals(formId)) {
					// Matches check4Location, which uses the bizorg of material requisition bills
					// when building keys.
					orgIds = bizOrgIds;
				}
				allWareHouseSet = getAllWareHouseSet(orgIds, warehIds);
			}
			
			// Second pass: each check reads only the maps loaded above and adds messages to the
			// bill.
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject invBill = dataEntity.getDataEntity();
				String billCreType = invBill.getString("billcretype");
				
				// 只校验页面导入、webapi和移动端的单据，其他方式导入不校验
				if (!(importBillCreType.equals(billCreType) || webApiBillCreType.equals(billCreType)  
						|| mobilBillCreType.equals(billCreType)) ) {
					continue;
				}
				
				// 物料校验
				checkMaterial(dataEntity, invBill);
				
				// 单据类型、业务类型和行类型校验，EAS来源的单据跳过后续校验
				if (!("im_initbill".equals(formId))) {
					DynamicObjectCollection billentry = dataEntity.getDataEntity().getDynamicObjectCollection("billentry");
					// Only the first entry's srcsystem decides for the whole bill, and the
					// continue also skips the supplier, warehouse, customer and date checks that
					// follow for that bill.
					if (billentry != null && !billentry.isEmpty()
							&& billentry.get(0).containsProperty("srcsystem")) {
						String srcsystem = (String) billentry.get(0).get("srcsystem");
						if ("EAS".equals(srcsystem)) continue;
					}
					checkBizAndLineType(dataEntity, invBill, billType2BizTypesMap);
				}
				
				// VMI业务类型下供应商/货主校验
				checkSupplierAndOwner(dataEntity, invBill, formId);
				
				// 仓库仓位校验
				
				if ("im_transapply".equals(formId)) {
					check4TransApplyLocation(dataEntity, invBill, outWareHouseSet, inWareHouseSet); 
				}else {
					check4Location(dataEntity, invBill, allWareHouseSet);
				}
				
				// 采购入库单/收货单/委外采购入库单-校验供应商
				if ("im_purreceivebill".equals(formId) || "im_purinbill".equals(formId) ||
				   "im_ospurinbill".equals(formId)) {
					checkSupplier(dataEntity, invBill);
				}
				
				//销售出库单校验客户
				if ("im_saloutbill".equals(formId)) {
					checkCustomer(dataEntity, invBill);
				}
				
				//初始化单生产日期对保质期校验
				checkProduceDateAndExpiryDate(dataEntity, invBill); 
				
			}
			
			// Auxiliary property values for all ids collected in the first pass are loaded once,
			// before the final pass.
			Map<String, DynamicObject> auxptySetMap = getAuxptySetMap(auptyIds);

			//辅助属性校验
			for (ExtendedDataEntity dataEntity : checkAuxptyEntitys) {
				DynamicObject billObj = dataEntity.getDataEntity();
				DynamicObjectCollection billentrys = billObj.getDynamicObjectCollection("billentry");
				for (DynamicObject billentry : billentrys) {
					checkAuxpty(dataEntity, billentry, auxptySetMap);
				}
			}
		}
	}
	
	/**
	 * Entries whose material the helper does not report as using auxiliary properties are ignored;
	 * otherwise the master material id is added to useAuxtyMaterials. Protected, so a subclass can
	 * override it.
	 */
	protected void cacheAuxtyMaterials(DynamicObject entryObj) {
		String materialKey = "material";
		DynamicObject materialInfo = entryObj.getDynamicObject(materialKey);

		if (!ImptValidateHelper.isEnableAuxpty(materialInfo)) {
			return;
		}

		DynamicObject materialObj = materialInfo.getDynamicObject("masterid");
		Long materialId = materialObj.getLong("id");
		this.useAuxtyMaterials.add(materialId);
	}

	/**
	 * 按id获取辅助属性值数据.
	 *
	 * @param auxptyIds 辅助属性id
	 * @return 以id字符串为键的辅助属性数据
	 */
	private Map<String, DynamicObject> getAuxptySetMap(Set<Long> auxptyIds) {

		Map<String, DynamicObject> auxptyIdSetMap = new HashMap<>(16);
		// Only id and value are loaded. Keys are stored as strings so checkAuxpty can look up
		// String.valueOf of a long id; for example id 123456 is stored under "123456".
		Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bd_flexauxprop",
				"id,value", new QFilter("id", "in", auxptyIds).toArray());

		// When nothing is loaded the returned map is empty, so every lookup in checkAuxpty misses.
		if (objectDynamicObjectMap != null && objectDynamicObjectMap.size()!=0) {
			for (DynamicObject auxpty : objectDynamicObjectMap.values()) {
				auxptyIdSetMap.put(auxpty.getString("id"), auxpty);
			}
		}
		return auxptyIdSetMap;
	}

	/**
	 * 校验辅助属性
	 * 
	 * @param dataEntity 单据
	 * @param billentry 单据分录
	 * @param auxptySetMap 已存在的辅助属性数据
	 */
	private void checkAuxpty(ExtendedDataEntity dataEntity, DynamicObject billentry, Map<String, DynamicObject> auxptySetMap) {
		
		// An entry with no material is not checked at all, not even by the helper's auxiliary
		// property check.
		DynamicObject mat = billentry.getDynamicObject("material");
		if(mat == null){
			return;
		}
		DynamicObject materialObj = mat.getDynamicObject("masterid");
		String materialNum = materialObj.getString("number");
		
		// 物料启用了辅助属性但分录未填写辅助属性
		boolean isuseauxpty = materialObj.getBoolean("isuseauxpty");
		DynamicObject auxpty = billentry.getDynamicObject("auxpty");
		if(isuseauxpty && (auxpty == null)){
			
			// auxpty 为null 的情况下，在auxpty_id中未查询到值的记录
			long auxptyId = billentry.getLong("auxpty_id");
			if(!auxptySetMap.containsKey(String.valueOf(auxptyId))){
				addErrorMessage(dataEntity, String.format(
						ResManager.loadKDString("物料“%s”启用了辅助属性，请填写辅助属性值。", "InvBillImptDetailsValidator_0", SCMC, new Object[0]),
						materialNum));
			}
		}
		
		// 辅助属性校验
		ValidateResult validateResult = ImptValidateHelper.checkAuxpty(billentry, mat, getMaterialToAuxptys());
		
		// The helper gets the entry, its material and the cached material-to-auxiliary-property
		// data; its message is added unchanged.
		Boolean isVaild = validateResult.getIsVaild();
		if (!isVaild) {
			String valResult = validateResult.getValResult();	
			addErrorMessage(dataEntity, valResult);
		}
	}
	
	/**
	 * Lazily built: the first call fixes auxptyData for this validator instance, and later
	 * additions to useAuxtyMaterials are not reflected. validate calls it only in the final pass,
	 * after the first pass has filled the set.
	 */
	public Map<String, Object>  getMaterialToAuxptys() {
		if (this.auxptyData == null) {
			this.auxptyData = ImptDataSourceHelper.getMaterialToAuxptys(this.useAuxtyMaterials);
		} 
		return this.auxptyData;
	}
	
	/**
	 * 校验销售出库单的客户
	 */
	private void checkCustomer(ExtendedDataEntity dataEntity, DynamicObject invBill) {
		// With no header customer the method returns at once, so entry customers of that bill are
		// not checked.
		Object customer = invBill.get("customer");
		if (customer == null) return;

		// supplierOrCustomerMap was loaded from bd_customer for sales-out bills, so the customer
		// is read back with its bizfunction.
		customer = supplierOrCustomerMap.get(((DynamicObject) customer).getPkValue());
		DynamicObject customerDy = (DynamicObject) customer;
		if (customerDy == null) return;
		
		Object bizFunction = customerDy.get("bizfunction");
		// bizfunction is tested as text with contains, so any value whose text includes the
		// character "4" passes; otherwise the message reports that the receiving customer lacks
		// the receiving function.
		if (!(bizFunction != null && bizFunction.toString().contains("4"))) {
            this.addErrorMessage(dataEntity,
                String.format(ResManager.loadKDString("编码为“%1$s”的“收货客户”没有收货业务职能。", "BillTplImprotValidator_27", SCMC,
                    new Object[0]),
                customerDy.getString("number")));
        }
		
		DynamicObjectCollection entries = invBill.getDynamicObjectCollection("billentry");
		for (DynamicObject entry : entries) {
			Object settleCustomer = entry.get("settlecustomer");
			if (settleCustomer != null) {
				settleCustomer = supplierOrCustomerMap.get(((DynamicObject) settleCustomer).getPkValue());
				DynamicObject settleCustomerDy = (DynamicObject) settleCustomer;
				
				Object settleCustomerFunction = settleCustomerDy.get("bizfunction");
				// The settlement customer must have "2" in its bizfunction text, which the message
				// names the invoice function.
				if (!(settleCustomerFunction != null && settleCustomerFunction.toString().contains("2"))) {
					this.addErrorMessage(dataEntity, String.format(
							ResManager.loadKDString("编码为“%1$s”的“结算客户”没有发票业务职能。", "BillTplImprotValidator_29", SCMC, new Object[0]),
							settleCustomerDy.getString("number")));
				}
			}

			Object payingCustomer = entry.get("payingcustomer");
			if (payingCustomer != null) {
				payingCustomer = supplierOrCustomerMap.get(((DynamicObject) payingCustomer).getPkValue());
				DynamicObject payingCustomerDy = (DynamicObject) payingCustomer;
				
				Object payingCustomerFunction = payingCustomerDy.get("bizfunction");
				// The paying customer must have "3" in its bizfunction text, which the message
				// names the payment function.
				if (!(payingCustomerFunction != null && payingCustomerFunction.toString().contains("3"))) {
					this.addErrorMessage(dataEntity, String.format(
							ResManager.loadKDString("编码为“%1$s”的“付款客户”没有付款业务职能。", "BillTplImprotValidator_28", SCMC, new Object[0]),
							payingCustomerDy.getString("number")));
				}
			}

			Object recCustomer = entry.get("reccustomer");
			if (recCustomer != null) {
				recCustomer = supplierOrCustomerMap.get(((DynamicObject) recCustomer).getPkValue());
				DynamicObject recCustomerDy = (DynamicObject) recCustomer;
				
				Object recCustomerFunction = recCustomerDy.get("bizfunction");
				// The ordering customer must have "1" in its bizfunction text, which the message
				// names the sales function.
				if (!(recCustomerFunction != null && recCustomerFunction.toString().contains("1"))) {
					this.addErrorMessage(dataEntity, String.format(
							ResManager.loadKDString("编码为“%1$s”的“订货客户”没有销售业务职能。", "BillTplImprotValidator_30", SCMC, new Object[0]),
							recCustomerDy.getString("number")));
				}
			}
		}
	}

	/**
	 * 缓存表头供应商/客户及分录上相关的供应商/客户
	 */
	private Set<Object> cacheSupplierOrCustomer(DynamicObject invBill, String formId) {
		// Collects header and entry partner ids for the three purchase forms and the sales-out
		// form. As a side effect it sets entityName to the entity those ids belong to; other forms
		// return an empty set and leave entityName unchanged.
		Set<Object> result = new HashSet<>(16);
		switch (formId) {
		case "im_purinbill":
		case "im_ospurinbill":
		case "im_purreceivebill":
			Object headSupplier = invBill.get("supplier");
			if (headSupplier != null) result.add(((DynamicObject) headSupplier).getPkValue());
			// true selects the three supplier fields of each entry; false below selects the three
			// customer fields.
			cacheEntry(invBill, result, true);
			entityName = "bd_supplier";
			break;
		case "im_saloutbill":
			Object headCustomer = invBill.get("customer");
			if (headCustomer != null) result.add(((DynamicObject) headCustomer).getPkValue());
			cacheEntry(invBill, result, false);
			entityName = "bd_customer";
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Adds the primary key of each non-null partner field on every entry to result; duplicates
	 * collapse because result is a set.
	 */
	private void cacheEntry(DynamicObject invBill, Set<Object> result, boolean inBill) {
		DynamicObjectCollection entries = invBill.getDynamicObjectCollection("billentry");
		for (DynamicObject entry : entries) {
			if (inBill) {
				Object providerSupplier = entry.get("providersupplier");
				Object invoiceSupplier = entry.get("invoicesupplier");
				Object receiveSupplier = entry.get("receivesupplier");
				if (providerSupplier != null) result.add(((DynamicObject) providerSupplier).getPkValue());   
				if (invoiceSupplier != null) result.add(((DynamicObject) invoiceSupplier).getPkValue());  
				if (receiveSupplier != null) result.add(((DynamicObject) receiveSupplier).getPkValue());  
			} else {
				Object payingCustomer = entry.get("payingcustomer");
				Object settleCustomer = entry.get("settlecustomer");
				Object recCustomer = entry.get("reccustomer");
				if (payingCustomer != null)result.add(((DynamicObject) payingCustomer).getPkValue());
				if (settleCustomer != null)result.add(((DynamicObject) settleCustomer).getPkValue());
				if (recCustomer != null)result.add(((DynamicObject) recCustomer).getPkValue());
			}
			
		}
	}

	/**
	 * 校验采购入库单/收货单/委外采购入库单的供应商
	 */
	private void checkSupplier(ExtendedDataEntity dataEntity, DynamicObject invBill) {
		// Same pattern as checkCustomer: with no header supplier, or one missing from the loaded
		// map, the method returns before checking entry suppliers.
		Object supplier = invBill.get("supplier");
		if (supplier == null) return;

		supplier = supplierOrCustomerMap.get(((DynamicObject) supplier).getPkValue());
		if (supplier == null) return;
		DynamicObject supplierDy = (DynamicObject) supplier;
		
		Object bizFunction = supplierDy.get("bizfunction");
		// The supply supplier needs "4" in its bizfunction text; any value whose text contains
		// that character passes.
		if (!(bizFunction != null && bizFunction.toString().contains("4"))) {
            this.addErrorMessage(dataEntity,
                String.format(ResManager.loadKDString("编码为“%1$s”的“供货供应商”没有供货业务职能。", "BillTplImprotValidator_23", SCMC,
                    new Object[0]),
                supplierDy.getString("number")));
        }
		
		DynamicObjectCollection entries = invBill.getDynamicObjectCollection("billentry");
		for (DynamicObject entry : entries) {
			Object providerSupplier = entry.get("providersupplier");
			if (providerSupplier != null) {
				providerSupplier = supplierOrCustomerMap.get(((DynamicObject) providerSupplier).getPkValue());
				DynamicObject providerSupplierDy = (DynamicObject) providerSupplier;
				
				Object providerSupplierFunction = providerSupplierDy.get("bizfunction");
				// The ordering supplier needs "1" in its bizfunction text, which the message names
				// the purchase function.
				if (!(providerSupplierFunction != null && providerSupplierFunction.toString().contains("1"))) {
					this.addErrorMessage(dataEntity, String.format(
							ResManager.loadKDString("编码为“%1$s”的“订货供应商”没有采购业务职能。", "BillTplImprotValidator_24", SCMC, new Object[0]),
							providerSupplierDy.getString("number")));
				}
			}

			Object invoiceSupplier = entry.get("invoicesupplier");
			if (invoiceSupplier != null) {
				invoiceSupplier = supplierOrCustomerMap.get(((DynamicObject) invoiceSupplier).getPkValue());
				DynamicObject invoiceSupplierDy = (DynamicObject) invoiceSupplier;
				
				Object invoiceSupplierFunction = invoiceSupplierDy.get("bizfunction");
				// The settlement supplier needs "2" in its bizfunction text, which the message
				// names the invoice function.
				if (!(invoiceSupplierFunction != null && invoiceSupplierFunction.toString().contains("2"))) {
					this.addErrorMessage(dataEntity, String.format(
							ResManager.loadKDString("编码为“%1$s”的“结算供应商”没有发票业务职能。", "BillTplImprotValidator_25", SCMC, new Object[0]),
							invoiceSupplierDy.getString("number")));
				}
			}

			Object receiveSupplier = entry.get("receivesupplier");
			if (receiveSupplier != null) {
				receiveSupplier = supplierOrCustomerMap.get(((DynamicObject) receiveSupplier).getPkValue());
				DynamicObject receiveSupplierDy = (DynamicObject) receiveSupplier;
				
				Object receiveSupplierFunction = receiveSupplierDy.get("bizfunction");
				// The receiving-payment supplier needs "3" in its bizfunction text, which the
				// message names the collection function.
				if (!(receiveSupplierFunction != null && receiveSupplierFunction.toString().contains("3"))) {
					this.addErrorMessage(dataEntity, String.format(
							ResManager.loadKDString("编码为“%1$s”的“收款供应商”没有收款业务职能。", "BillTplImprotValidator_26", SCMC, new Object[0]),
							receiveSupplierDy.getString("number")));
				}
			}
		}
	}

	/**
	 * Entries without a material, without a master material, or whose master was not loaded are
	 * skipped. A disabled material is reported and the entry ends there, so it is not also
	 * reported as unaudited. For example, a material with enable "1" and status "C" passes both
	 * and goes on to the form-specific checks.
	 */
	private void checkMaterial(ExtendedDataEntity dataEntity, DynamicObject invBill) {
		DynamicObjectCollection entries = invBill.getDynamicObjectCollection("billentry");
		String formId = invBill.getDataEntityType().getName();
		Object billType = invBill.get("billtype");
		for (DynamicObject entry : entries) {
			DynamicObject importMaterialInfo = entry.getDynamicObject("material");

			if (importMaterialInfo == null) {
				continue;
			}

			DynamicObject masterMaterial = importMaterialInfo.getDynamicObject("masterid");
			if (masterMaterial == null) {
				continue;
			}

			DynamicObject material = (DynamicObject) materialMap.get(masterMaterial.getPkValue());
			if (material == null) {
				continue;
			}

			if (!enableStatus.equals(material.get("enable"))) {
				this.addErrorMessage(dataEntity,
						IMStringUtils.append(ResManager.loadKDString("导入的单据物料“", "BillTplImprotValidator_11",
								SCMC, new Object[0]), material.get("number"),
								ResManager.loadKDString("”已禁用，请检查后重新导入。",
										"BillTplImprotValidator_5", SCMC, new Object[0])));
				continue;
			}
			if (!(STATUS.equals(material.get("status")))) {
				this.addErrorMessage(dataEntity,
						IMStringUtils.append(ResManager.loadKDString("导入的单据物料“", "BillTplImprotValidator_11",
								SCMC, new Object[0]), material.get("number"),
								ResManager.loadKDString("”未审核，请检查后重新导入。",
										"BillTplImprotValidator_15", SCMC, new Object[0])));
				continue;
			}
			if ("im_ospurinbill".equals(formId)) {
				boolean enableOutsource = material.getBoolean("enableoutsource");
				if (!enableOutsource) {
					this.addErrorMessage(dataEntity, ResManager.loadKDString("只能导入可委外的物料。",
							"BillTplImprotValidator_22", SCMC, new Object[0]));
				}
			}
			if ("im_purinbill".equals(formId) || "im_purreceivebill".equals(formId)) {
				// billType is read from the bill header and cast without a null test; its number
				// decides whether the farm-product rule applies.
				Object number = ((DynamicObject) billType).get("number");
				if ((FARMPURBILLTYPENUM.equals(number)) || (FARMPURRECBILLTYPENUM.equals(number))) {
					boolean farmProducts = material.getBoolean("farmproducts");
					if (!(farmProducts)) {
						this.addErrorMessage(dataEntity, ResManager
								.loadKDString("农产品单据类型仅允许录入农产品物料。‘", 
										"BillTplImprotValidator_31", SCMC, new Object[0]));
					}
				}
			}
		}
	}

	/**
	 * Returns the header supplier plus every entry owner of supplier type, for loading
	 * supplierMap; checkSupplierAndOwner later reads the same fields through getSupplier and
	 * getOwner.
	 */
	private Set<Object> cacheSupplier(DynamicObject invBill, String formId) {
		Set<Object> supplierIds = new HashSet<>(16);
		
		DynamicObject supplier = getSupplier(invBill, formId);
		if (supplier != null) {
			supplierIds.add(supplier.getPkValue());
		}
		
		DynamicObjectCollection entries = invBill.getDynamicObjectCollection("billentry");
		for (DynamicObject entry : entries) {
			DynamicObject owner = getOwner(entry, formId);
			if (owner != null) {
				supplierIds.add(owner.getPkValue());
			}
		}
		return supplierIds;
	}

	/**
	 * 获取单据表头供应商或供应商类型的货主
	 */
	private DynamicObject getSupplier(DynamicObject invBill, String formId) {
		// Purchase forms always use the header supplier. Material requisition forms use
		// supplyowner only when supplyownertype is "bd_supplier". Every other form yields null.
		DynamicObject supplier = null;
		switch (formId) {
		case "im_purreceivebill":
		case "im_purinbill":
			supplier = invBill.getDynamicObject("supplier");
			break;
		case "im_materialreqbill":
		case "im_materialreqoutbill":
			String supplyOwnerType = invBill.getString("supplyownertype");
			if("bd_supplier".equals(supplyOwnerType)) {
				supplier = invBill.getDynamicObject("supplyowner");
			}
			break;
		default:
			break;
		}
		return supplier;
	}
	
	/**
	 * 获取单据分录上供应商类型的货主
	 */
	private DynamicObject getOwner(DynamicObject entry, String formId) {
		// Outbound forms read outowner when outownertype is "bd_supplier"; purchase forms and the
		// transfer application read owner when ownertype is "bd_supplier". Every other form, or
		// owner type, yields null.
		DynamicObject owner = null;
		
		switch (formId) {
		case "im_materialreqoutbill":
		case "im_saloutbill":
		case "im_otheroutbill":
		case "im_transdirbill":
			String ownerType = entry.getString("outownertype");
			if("bd_supplier".equals(ownerType)) {
				owner = entry.getDynamicObject("outowner");
			}
			break;
		
		case "im_purreceivebill":
		case "im_purinbill":
		case "im_transapply":
			ownerType = entry.getString("ownertype");
			if("bd_supplier".equals(ownerType)) {
				owner = entry.getDynamicObject("owner");
			}
			break;
		default:
			break;
		}
		return owner;
	}

	
	/**
	 * 按id分批查询数据，entityName为空时按业务类型查询关联的行类型
	 */
	public static Map<Object, Object> queryDataByIds(Set<Object> idSet, String entityName) {
		// Loads records in batches of at most 512 ids. For example 1100 ids run as 512, 512, then
		// the 76 left over; 300 ids take the single call in the else branch. With exactly 512 ids
		// one full batch runs and the remainder set is empty.
		Map<Object, Object> queryDataMap = new HashMap<>(16);
		int size = idSet.size();
		int MaxNum = 512;
		Set<Object> newIdSet = new HashSet<>(16);
		if (size >= MaxNum) {
			for (Object id : idSet) {
				newIdSet.add(id);
				// A batch is flushed as soon as it reaches 512 ids, then cleared so the same set
				// is reused for the next batch.
				if (newIdSet.size() == MaxNum) {
					
					// entityName为空时查询业务类型关联的行类型，否则按实体查询
					if (entityName.equals("")) {
						List<Long> idList = getIdList(newIdSet);
						queryDataMap.putAll(BillTypeMaterialHelper.getLineTypeByBillType(idList));
					} else {
						queryDataMap.putAll(BusinessDataServiceHelper.loadFromCache(newIdSet.toArray(), entityName));
					}
					newIdSet.clear();
				}
			}
			// Flushes the last partial batch that the loop left behind.
			if(!newIdSet.isEmpty()) {
				if (entityName.equals("")) {
					List<Long> idList = getIdList(newIdSet);
					queryDataMap.putAll(BillTypeMaterialHelper.getLineTypeByBillType(idList));	
				} else {
					queryDataMap.putAll(BusinessDataServiceHelper.loadFromCache(newIdSet.toArray(), entityName));
				}
			}
		} else {
			// An empty entityName selects the line-type-by-business-type lookup; any other value
			// is loaded as that entity through the cache.
			if (entityName.equals("")) {
				List<Long> idList = getIdList(idSet);
				queryDataMap.putAll(BillTypeMaterialHelper.getLineTypeByBillType(idList));	
			} else {
				queryDataMap.putAll(BusinessDataServiceHelper.loadFromCache(idSet.toArray(), entityName));
			}
		}
		return queryDataMap;
	}

	/**
	 * Casts each id to Long, so every id passed here must already be a Long or the cast throws.
	 */
	private static List<Long> getIdList(Set<Object> idSet) {
		List<Long> idList = new ArrayList<>(16);
		for (Object id : idSet) {
			idList.add((Long) id);
		}
		return idList;
	}

	/**
	 * 单据类型校验，业务类型校验，行类型校验，VMI业务类型下物料校验，物料与行类型业务属性校验
	 * @param billType2BizTypesMap 单据类型关联的业务类型
	 */
	private void checkBizAndLineType(ExtendedDataEntity dataEntity, DynamicObject invBill, Map<Object, List<Object>> billType2BizTypesMap) {
		// Checks run in order (bill type, business type, their pairing, then each entry's line
		// type and material), and any failure returns, so at most one of these messages is added
		// per bill apart from the service-attribute mismatch.
		String formId = invBill.getDataEntityType().getName();
		DynamicObject importBillType = invBill.getDynamicObject("billtype");

		if (importBillType == null) {
			return;
		}

		// A bill type that was not loaded gives null, and the enable and status checks are skipped
		// instead of failing.
		DynamicObject billType = (DynamicObject) billTypeMap.get(importBillType.getPkValue());
		
		if (billType != null) {
			if (!enableStatus.equals(billType.get("enable"))) {
				this.addErrorMessage(dataEntity,
						IMStringUtils.append(ResManager.loadKDString("导入的单据类型“", "BillTplImprotValidator_14", SCMC,
								new Object[0]),
								billType.get("number"), billType.get("name"),
								ResManager.loadKDString("”已禁用，请检查后重新导入。",
										"BillTplImprotValidator_5", SCMC, new Object[0])));
				return;
			}
			
			if (!(STATUS.equals(billType.get("status")))) {
				this.addErrorMessage(dataEntity,
						IMStringUtils.append(ResManager.loadKDString("导入的单据类型“", "BillTplImprotValidator_14", SCMC,
								new Object[0]),
								billType.get("number"), billType.get("name"),
								ResManager.loadKDString("”未审核，请检查后重新导入。",
										"BillTplImprotValidator_15", SCMC, new Object[0])));
				return;
			}
		}
		
		DynamicObject importBizType = invBill.getDynamicObject("biztype");
		
		if (importBizType == null) {
			return;
		}

		DynamicObject bizType = (DynamicObject) bizTypeMap.get(importBizType.getPkValue());
		
		if (bizType != null) {
			if (!enableStatus.equals(bizType.get("enable"))) {
				this.addErrorMessage(dataEntity,
						IMStringUtils.append(ResManager.loadKDString("导入的单据业务类型“", "BillTplImprotValidator_4", SCMC,
								new Object[0]),
								bizType.get("number"), bizType.get("name"),
								ResManager.loadKDString("”已禁用，请检查后重新导入。",
										"BillTplImprotValidator_5", SCMC, new Object[0])));
				return;
			}
		}

		if(bizType != null && billType != null) {
			// Reports a business type that is not among those allowed for the bill type, as
			// collected in the first pass.
			if(!billType2BizTypesMap.get(billType.getPkValue()).contains(bizType.getPkValue())) {
				this.addErrorMessage(dataEntity,
						IMStringUtils.append(ResManager.loadKDString("导入的单据业务类型“", "BillTplImprotValidator_4", SCMC,
								new Object[0]),
								bizType.get("number"), bizType.get("name"),
								ResManager.loadKDString("”不是单据类型“", "BillTplImprotValidator_6", SCMC,
										new Object[0]),
								billType.get("number"), billType.get("name"),
								ResManager.loadKDString("”的关联业务类型，请检查后重新导入。",
										"BillTplImprotValidator_7", SCMC, new Object[0])));
			
				return;
			}
		}

		if(lineTypeByBillType.isEmpty()) {
			return;
		}
		
		// lineTypeByBillType is keyed by business type id as a Long, so the id is read with
		// getLong; with no business type there is nothing to check.
		LineTypeParam lineTypeParam = (bizType == null) ? null : (LineTypeParam) lineTypeByBillType.get(bizType.getLong("id"));
		if(lineTypeParam == null) {
			return;
		}
		
		Set<Long> lineTypeIds = lineTypeParam.getLineTypeIds();
						
		DynamicObjectCollection entries = invBill.getDynamicObjectCollection("billentry");
		for (DynamicObject entry : entries) {
			DynamicObject importLineType = entry.getDynamicObject("linetype");

			// An entry without a line type ends the whole method, so the entries after it in this
			// bill are not checked here.
			if (importLineType == null) {
				return;
			}
			DynamicObject lineType = (DynamicObject) lineTypeMap.get(importLineType.getPkValue());

			if (lineType != null && !enableStatus.equals(lineType.get("enable"))) {
				this.addErrorMessage(dataEntity,
						IMStringUtils.append(ResManager.loadKDString("导入的单据行类型“", "BillTplImprotValidator_32", SCMC,
								new Object[0]),
								lineType.get("number"), lineType.get("name"),
								ResManager.loadKDString("”已禁用，请检查后重新导入。",
										"BillTplImprotValidator_5", SCMC, new Object[0])));
				return;
			}			
			
			if (lineType != null && !lineTypeIds.contains(lineType.getLong("id"))) {
				this.addErrorMessage(dataEntity,
						IMStringUtils.append(ResManager.loadKDString("导入的单据行类型“", "BillTplImprotValidator_32", SCMC,
								new Object[0]),
								lineType.get("number"), lineType.get("name"),
								ResManager.loadKDString("”不是业务类型“", "BillTplImprotValidator_9", SCMC,
										new Object[0]),
								bizType.get("number"), bizType.get("name"),
								ResManager.loadKDString("”的关联行类型，请检查后重新导入。",
										"BillTplImprotValidator_10", SCMC, new Object[0])));
				return;
			}
			
			
			DynamicObject importMaterialInfo = entry.getDynamicObject("material");
			if (importMaterialInfo == null) {
				return;
			}
			DynamicObject masterMaterial = importMaterialInfo.getDynamicObject("masterid");
			if (masterMaterial == null) {
				return;
			}
			DynamicObject material = (DynamicObject) materialMap.get(masterMaterial.getPkValue());			
			if (material == null) {
				return;
			}
			
			// 校验物料是否能在VMI业务类型下录入
			if ("im_purreceivebill".equals(formId) || "im_purinbill".equals(formId) 
					|| "im_materialreqoutbill".equals(formId) || "im_otheroutbill".equals(formId) 
					|| "im_saloutbill".equals(formId) || "im_transdirbill".equals(formId)  
					|| "im_materialreqbill".equals(formId) || "im_transapply".equals(formId)) 
			{
				// The domain value "6" is the one the message treats as a VMI business type; a
				// material without enablevmi cannot be used under it.
				Object domain = bizType.get("domain");
				boolean enablevmi = material.getBoolean("enablevmi");
				if (!enablevmi && "6".equals(domain)) {
					this.addErrorMessage(dataEntity,
							ResManager.loadKDString("VMI业务类型与物料不匹配，请开启物料可VMI或使用正确的业务类型。",
									"BillTplImprotValidator_16", SCMC, new Object[0]));
					return;
				}
			}
			
			
			// The material's service attribute ids come from fbasedataid_id, and the line type's
			// serviceattribute primary key must be among them. For example, attributes {10, 20}
			// against line type attribute 30 add the mismatch message.
			DynamicObjectCollection serviceAttributes = material.getDynamicObjectCollection("serviceattribute");
			Set<Object> serviceAttributeList = new HashSet<>(serviceAttributes.size());
			
			for (DynamicObject serviceAttribute : serviceAttributes) {
				serviceAttributeList.add(serviceAttribute.get("fbasedataid_id"));
			}
			
			if (lineType != null
					&& !serviceAttributeList.contains(
							lineType.getDynamicObject("serviceattribute").getPkValue())) {
				this.addErrorMessage(dataEntity,
						IMStringUtils.append(ResManager.loadKDString("导入的单据物料“", "BillTplImprotValidator_11", SCMC,
								new Object[0]),
								material.get("number"), ResManager.loadKDString("”的业务属性与行类型“",
										"BillTplImprotValidator_12", SCMC, new Object[0]),
								lineType.get("number"), lineType.get("name"),
								ResManager.loadKDString("”的业务属性不相等，请检查后重新导入。",
										"BillTplImprotValidator_13", SCMC, new Object[0])));
				
				// 不返回，继续校验后续分录
			}	
		}
			
	}


	/**
	 * 物料未启用批号管理时清空批号.
	 */
	private void updateLotNum(DynamicObject entry, DynamicObject importMaterialInfo) {
		// Materials that are not lot-managed get lotnumber set to an empty string on the entry
		// itself.
		boolean enablelot = importMaterialInfo.getBoolean("enablelot");
		if(!enablelot) {
			entry.set("lotnumber", "");
		}
	}
	
	/**
	 * VMI业务类型下校验供应商及供应商类型的货主是否开启可VMI
	 */
	private void checkSupplierAndOwner(ExtendedDataEntity dataEntity, DynamicObject invBill, String formId) {
		// Only business types whose domain is "6" are checked; for other bills the supplier and
		// owner pass no matter what their enablevmi is.
		DynamicObject importBizType = invBill.getDynamicObject("biztype");
		if (importBizType == null) {
			return;
		}
		DynamicObject bizType = (DynamicObject) bizTypeMap.get(importBizType.getPkValue());			
		if (bizType == null) {
			return;
		}
		
		if (!"6".equals(bizType.get("domain"))) {
			return;
		}
		
		DynamicObject importSupplier = getSupplier(invBill, formId);
		if(importSupplier != null) {
			DynamicObject supplier = (DynamicObject) supplierMap.get(importSupplier.getPkValue());
			// A header supplier missing from supplierMap returns, which also skips the entry owner
			// checks below.
			if (supplier == null) return;
			boolean enableVMI = supplier.getBoolean("enablevmi");
			if(!enableVMI) {
				this.addErrorMessage(dataEntity,
						ResManager.loadKDString("VMI业务类型与供应商不匹配，请开启供应商可VMI或使用正确的业务类型。",
								"BillTplImprotValidator_17", SCMC, new Object[0]));
				return;
			}
		}
		
		DynamicObjectCollection entries = invBill.getDynamicObjectCollection("billentry");
		for (DynamicObject entry : entries) {
			DynamicObject importOwner = getOwner(entry, formId);
			if(importOwner != null) {
				DynamicObject owner = (DynamicObject) supplierMap.get(importOwner.getPkValue());
				// The first owner missing from supplierMap, or the first one failing, ends the
				// loop for this bill.
				if (owner == null) return;
				boolean enableVMI = owner.getBoolean("enablevmi");
				if(!enableVMI) {
					this.addErrorMessage(dataEntity,
							ResManager.loadKDString("VMI业务类型与供应商不匹配，请开启供应商可VMI或使用正确的业务类型。",
									"BillTplImprotValidator_17", SCMC, new Object[0]));
					return;
				}
			}
		}
	}

	/**
	 * 初始化单生产日期对保质期校验
	 */
	private void checkProduceDateAndExpiryDate(ExtendedDataEntity dataEntity, DynamicObject invBill) {
		// Only init bills are checked; entries without a material are skipped and the helper's
		// message is added when it is not blank.
		String formId = invBill.getDataEntityType().getName();
		if (!("im_initbill".equals(formId))) {
			return;
		}
		DynamicObjectCollection collect = invBill.getDynamicObjectCollection("billentry");
		for (DynamicObject item : collect) {
			DynamicObject materialInfo = item.getDynamicObject("material");
			if(materialInfo == null) continue;
			ValidateResult result = ImptValidateHelper.checkProduceDateAndExpiryDate(item);
			String errMsg = result.getValResult();
			if(StringUtils.isNotBlank(errMsg)) {
				this.addErrorMessage(dataEntity, errMsg);
			}
		}
	}
	
	/**
	 * 校验调拨申请单的调出、调入仓库及仓位
	 * 
	 * @param outWareHouseSet 调出组织-仓库字符串集合
	 * @param inWareHouseSet  调入组织-仓库字符串集合
	 */
	private void check4TransApplyLocation(ExtendedDataEntity dataEntity, DynamicObject invBill,
			Set<String> outWareHouseSet, Set<String> inWareHouseSet) {
		// Each entry is checked twice: the out side with outorg, warehouse and location, and the
		// in side with inorg, inwarehouse and inlocation.
		DynamicObjectCollection collect = invBill.getDynamicObjectCollection("billentry");
		for (DynamicObject item : collect) {
			DynamicObject outOrg = item.getDynamicObject("outorg");
			checkWareHouse(dataEntity, outOrg, item, outWareHouseSet, "warehouse", "location");
			
			DynamicObject inOrg = item.getDynamicObject("inorg");
			checkWareHouse(dataEntity, inOrg, item, inWareHouseSet, "inwarehouse", "inlocation");
		}	
	}

	
	/**
	 * 校验单据分录的仓库及仓位
	 */
	public void check4Location(ExtendedDataEntity dataEntity, DynamicObject invBill, Set<String> allWareHouseSet) {
		// The org used for key building must match the one used when the warehouse set was built,
		// hence bizorg for material requisition bills.
		DynamicObject org = invBill.getDynamicObject("org");
		DynamicObjectCollection collect = invBill.getDynamicObjectCollection("billentry");
		String formId = invBill.getDataEntityType().getName();
		
		if ("im_materialreqbill".equals(formId)) {
			org = invBill.getDynamicObject("bizorg");
		}
		
		for (DynamicObject item : collect) {
			checkWareHouse(dataEntity, org, item, allWareHouseSet, "warehouse", "location");
			if ("im_invinspectbill".equals(formId)) {
				checkWareHouse(dataEntity, org, item, allWareHouseSet, "outwarehouse", "outlocation");
				checkWareHouse(dataEntity, org, item, allWareHouseSet, "qualifiedwarehouse", "qualifiedlocation");
				checkWareHouse(dataEntity, org, item, allWareHouseSet, "unqualifiedwarehouse", "unqualifiedlocation");
			}
		}
	}

	/**
	 * Builds the key orgId_warehouseId and looks it up in the set from getAllWareHouseSet. Unset
	 * warehouses are skipped. A warehouse that is enabled for the org then has its location
	 * checked: a location on a warehouse without location management is reported, otherwise the
	 * location must be among the cached locations of that warehouse.
	 */
	private void checkWareHouse(ExtendedDataEntity dataEntity, DynamicObject org, DynamicObject item, Set<String> wareHouseSet,
			String warehouseKey, String locationKey) {
		String formId = dataEntity.getDataEntity().getDataEntityType().getName();
		DynamicObject wh = item.getDynamicObject(warehouseKey);
		if (wh == null) return;
		
		String key = "";
		String orgName = "";
		if(org != null) {
			key = org.getPkValue() + "_" + wh.getPkValue();
			orgName = org.getString("name");
		}
		// A warehouse that is not enabled for the org is reported, and the location check is
		// skipped for it.
		if (!wareHouseSet.contains(key)) {
			String content = CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_WAREHOUSESET_NOTEXIT(), new Object[] { orgName , wh.getString("name") });
			
			// 调出，调入校验
			if ("im_transapply".equals(formId)) {
				if ("warehouse".equals(warehouseKey)) {
					// For a transfer application the message is prefixed with the out or in
					// direction, chosen by whether the field is "warehouse".
					content = IMStringUtils.append(ResManager.loadKDString("调出", "BillTplImprotValidator_18", SCMC, new Object[0]), new Object[] { content });
				} else {
					content = IMStringUtils.append(ResManager.loadKDString("调入", "BillTplImprotValidator_19", SCMC, new Object[0]), new Object[] { content });
				}
			}  
			this.addErrorMessage(dataEntity, content);
		} else {
			DynamicObject location = item.getDynamicObject(locationKey);
			if (location != null) {
				// A location is only checked when one is filled in; none is expected when the
				// warehouse does not use location management.
				if (!wh.getBoolean("isopenlocation")) {
					String content = ResManager.loadKDString("导入的单据", "BillTplImprotValidator_0", SCMC, new Object[0]);
					
					content = addErrorContent(formId, content, warehouseKey);
					
					this.addErrorMessage(dataEntity,
							ResManager.loadKDString("{0}仓库“{1}”未启用仓位管理,请检查后重新导入。", "BillTplImprotValidator_21",
									SCMC, new Object[] { content, wh.getString("name") }));
				}else {
					
					// 校验仓位是否属于该仓库
					Long warehouseId = (Long) wh.getPkValue();
					Long locationId = (Long) location.getPkValue();
					// A warehouse with no cached locations has no map entry, so any location on it
					// fails this test.
					boolean contain =  whIdToLocationIdsMap.get(warehouseId) != null &&
							whIdToLocationIdsMap.get(warehouseId).contains(locationId);
					if(!contain){
						
						String content = ResManager.loadKDString("导入的单据", "BillTplImprotValidator_0", SCMC, new Object[0]);
						
						content = addErrorContent(formId, content, warehouseKey);
						
						this.addErrorMessage(dataEntity,
								ResManager.loadKDString("{0}仓库“{1}”不存在仓位“{2}”,请检查后重新导入。", "BillTplImprotValidator_33",
										SCMC, new Object[] { content, wh.getString("name"), location.getString("name") }));
					}
				}
			}
		}
	}

	/**
	 * Appends the out or in direction after the bill prefix for transfer applications; other forms
	 * get the prefix unchanged.
	 */
	private String addErrorContent(String formId, String content, String warehouseKey) {
		if ("im_transapply".equals(formId)) {
			if ("warehouse".equals(warehouseKey)) {
				content = IMStringUtils.append(content, 
						new Object[] {
								ResManager.loadKDString("调出", "BillTplImprotValidator_18", SCMC, new Object[0]) });
			} else {
				content = IMStringUtils.append(content, new Object[] {
						ResManager.loadKDString("调入", "BillTplImprotValidator_19", SCMC, new Object[0]) });
			}
		} 
		return content;
	}
	
	/**
	 * 查询组织下启用的仓库，并缓存仓库关联的仓位
	 */
	private Set<String> getAllWareHouseSet(Set<Object> orgIds, Set<Object> warehIds) {
		// Two queries: enabled im_warehousesetup rows give the org-warehouse keys that are
		// returned, and bd_warehouse location entries fill the shared whIdToLocationIdsMap.
		Set<String> result = new HashSet<>(orgIds.size()*warehIds.size());
		QFilter orgFilter = new QFilter("org", "in", orgIds);
		QFilter warehouseFilter = new QFilter("warehouse", "in", warehIds);
		QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
		try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_warehousesetup", "org,warehouse", new QFilter[]{orgFilter, warehouseFilter, enableFilter}, "")) {
			while (ds.hasNext()) {
				Row row = ds.next();
				// Keys use the same orgId_warehouseId text as checkWareHouse; for example org 100
				// and warehouse 200 give "100_200".
				result.add(row.getString("org") + "_" + row.getString("warehouse"));
			}
		}
		
		try (DataSet whDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_warehouse", "id,entryentity.location", 
				new QFilter("id", "in", warehIds).toArray(), "")) {
			while (whDs.hasNext()) {
				Row wh = whDs.next();
				Long whId = wh.getLong("id");
				Long locationId = wh.getLong("entryentity.location");
				// A null or zero location id comes from a warehouse without location entries, or
				// an entry without a location, and is not cached. A warehouse with no locations
				// therefore gets no map entry at all.
				if (locationId != null && locationId != 0L) {
					// The map is a member and is only added to, so calling this twice for transfer
					// applications keeps the locations of both the out and in warehouses.
					Set<Long> locationIds = whIdToLocationIdsMap.computeIfAbsent(whId, key -> new HashSet<Long>());
					locationIds.add(locationId);
				}
			}
		}
		return result;
	}
	
}
