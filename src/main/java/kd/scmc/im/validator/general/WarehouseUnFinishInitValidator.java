/*
 * Validates inventory bills by collecting every (inventory org, warehouse) pair their entry rows
 * reference, then rejecting the bills whose pairs have no warehouse setting or have a setting
 * whose initstatus is "A". validate calls getAllOrgWarehouseMap, which walks each bill's billentry
 * rows and, through getAllOrgWarehouse, fills three shared maps: pair key to bill indexes, org id
 * to org, and warehouse id to warehouse. Settings for all pairs come from one
 * WarehouseHelper.getAllUnInitWarehouse call. addUnSetMessage and addUnInitMessage then add one
 * error per bill per failing pair, using the index sets to find the bills.
 */
package kd.scmc.im.validator.general;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.utils.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 库存组织下的仓库是否为结束初始化的校验器
 */
@SdkDeprecated
public class WarehouseUnFinishInitValidator extends AbstractValidator { 

	/**
	 * Returns a String.format template filled in order with the org name and then the warehouse
	 * name; only addUnInitMessage uses it.
	 */
	private String getMessageFormat(){
		return ResManager.loadKDString("库存组织“%1s”的仓库“%2s”未结束初始化，不允许进行库存业务。","WarehouseUnFinishInitValidator_1",
				"scmc-im-opplugin");
	}
	
	/**
	 * Unlike getMessageFormat, the names are passed to loadKDString itself, which fills the {0}
	 * and {1} placeholders.
	 */
	private String getUnSetMessageFormat(String orgName,String warehouseName){
		return ResManager.loadKDString("库存组织“{0}”的仓库“{1}”未创建仓库设置，不允许进行库存业务。","IM-E-751756",
				"scmc-im-opplugin", orgName,warehouseName);
	}
	
	/**
	 * 库存组织字段名，默认为org
	 */
	private String orgField = "org";
	/**
	 * 仓库分录字段名，默认为warehouse
	 */
	private String warehouseField = "warehouse";
	/**
	 * 调拨时调出组织字段名,默认为outorg
	 */
	private String outOrgField = "outorg"; 
	/**
	 * 调拨时调出仓库字段名，默认为outwarehouse
	 */
	private String outWarehouseField = "outwarehouse";
	
	 /**
	  * Used for the counterpart warehouse on sales-out and transfer bills; no constructor
	  * parameter sets it, so it stays "inwarehouse".
	  */
	 private String inWarehouseField = "inwarehouse";
	/**
	 * 库存组织和仓库字段是否在分录中
	 */
	private boolean isOrgInEntry = false;
	
	@Override
	public Set<String> preparePropertys() {
		// Adds the fields this validator reads to the parent's set so they are loaded onto the
		// bills before validate runs.
		Set<String> fields = super.preparePropertys();
		fields.add("org");
		fields.add("warehouse");	//仓库需特别加入，如果订阅单据，未使用到组织和仓库因此需主动加入
		fields.add("inwarehouse");	
		fields.add("outorg");
		fields.add("outwarehouse");
		fields.add("transit");
		fields.add("inorg");
		fields.add("isvirtualbill");
		fields.add("isinitbill");
		 /*
            * 检查仓库
            */
		if ("im_invinspectbill".equals(entityKey)) {
			// Inspection bills also check qualified and unqualified warehouses, so both fields
			// must be loaded.
			fields.add("qualifiedwarehouse"); 
			fields.add("unqualifiedwarehouse"); 
		 }		
		return fields;
	}

	public WarehouseUnFinishInitValidator(){}
	
	/**
	 * A null outOrgField or outWarehouseField keeps the default name; orgField and warehouseField
	 * are taken as given.
	 */
	public WarehouseUnFinishInitValidator(String orgField, String warehouseField,String outOrgField,String outWarehouseField,boolean isOrgInEntry){
		this.orgField = orgField;
		this.warehouseField = warehouseField;
		this.outOrgField =  CommonUtils.isNull(outOrgField) ?  this.outOrgField: outOrgField;
		this.outWarehouseField =  CommonUtils.isNull(outWarehouseField) ?  this.outWarehouseField: outWarehouseField;
		this.isOrgInEntry = isOrgInEntry;
	}
	@Override
	public void validate() {
		// try-with-resources closes the trace span on every return path, including the early ones.
		try(TraceSpan span = Tracer.create("WarehouseUnFinishInitValidator", "validate")){
			if(CommonUtils.isNull(this.dataEntities)) {return;}
			/*库存组织-仓库行号
			 * key:  组织Id,仓库Id
			 * */
			HashMap<String, Set<Integer>> warehouseRowMap = new HashMap<>();
			/*库存组织map*/
			HashMap<Long, DynamicObject> orgMap = new HashMap<>(16);
			/*仓库map*/
			HashMap<Long, DynamicObject> warehouseMap = new HashMap<>(16);
			/*组织和仓库Map
			 * key: 组织ID
			 * value: 仓库ID
			 * */
			HashMap<Long, Set<Long>> orgWarehouseMap= getAllOrgWarehouseMap(warehouseRowMap, orgMap, warehouseMap);
			// Empty when no row had both an org and a warehouse, for example when every bill is an
			// im_initbill, so the settings lookup is skipped.
			if(orgWarehouseMap.isEmpty()){
				return;
			}
			/*组织和仓库对应的仓库设置*/
			Map<Object, DynamicObject> resultMap = WarehouseHelper.getAllUnInitWarehouse(orgWarehouseMap);
			
			/*未结束初始化的仓库设置，以及已创建仓库设置的组织-仓库*/
			Set<DynamicObject> unInitWarehouseSet = new HashSet<>(resultMap.size());
			// Keys use the same "orgPk,warehousePk" format as getAllOrgWarehouse so
			// warehouseRowMap keys can be matched against this set.
			Set<String> allSetWarehouseSet = new HashSet<>(resultMap.size());
			for (Map.Entry<Object, DynamicObject> entry : resultMap.entrySet()) {
				DynamicObject warehouseSet = entry.getValue();
				// A null value means no setting came back for that map key; that pair then stays
				// out of allSetWarehouseSet and is reported as unset.
				if(warehouseSet == null) {
					continue;
				}
				String initStatus = warehouseSet.getString("initstatus");
				// Only status "A" leads to the not-finished message; a setting with any other
				// status just marks its pair as set.
				if("A".equals(initStatus)) {
					unInitWarehouseSet.add(warehouseSet);
				}
				String orgWarehouseKey = warehouseSet.getDynamicObject("org").getPkValue()+","
						+warehouseSet.getDynamicObject("warehouse").getPkValue();
				allSetWarehouseSet.add(orgWarehouseKey);
			}
			// A pair missing from allSetWarehouseSet has no setting and so cannot be among the "A"
			// settings, so each pair yields at most one of the two error kinds.
			addUnSetMessage(warehouseRowMap, allSetWarehouseSet, orgMap, warehouseMap);
			addUnInitMessage(warehouseRowMap, new ArrayList<>(unInitWarehouseSet));
		}
	}

	/**
	 * 添加未设置的仓库错误信息
	 * @param warehouseRowMap 仓库 当前数据包索引
	 * @param allSetWarehouseSet 所有设置的仓库
	 * @param orgMap  所有库存组织
	 * @param warehouseMap 所有的仓库
	 */
	private void addUnSetMessage(HashMap<String, Set<Integer>> warehouseRowMap, Set<String> allSetWarehouseSet, HashMap<Long, DynamicObject> orgMap, HashMap<Long, DynamicObject> warehouseMap) {
		
		// Each referenced pair without a setting reports an error on every bill index in its set;
		// the index set holds each bill only once.
		if(!warehouseRowMap.isEmpty()) {
			for (Map.Entry<String, Set<Integer>> entry : warehouseRowMap.entrySet()) {
				String orgAndWarehouseKey = entry.getKey();
				if(!allSetWarehouseSet.contains(orgAndWarehouseKey)) {
					/*未创建仓库设置*/
					String[] keyInfo = orgAndWarehouseKey.split(",");
					// Rebuilds the ids from the key; orgMap and warehouseMap were filled for the
					// same pair in getAllOrgWarehouse, which supplies the names.
					Long orgId = Long.valueOf(keyInfo[0]);
					Long warehouseId = Long.valueOf(keyInfo[1]);
					for (Integer index : entry.getValue()) {
						/*添加校验错误信息*/
						String orgName = orgMap.get(orgId).getLocaleString("name").getLocaleValue();
						String warehouseName = warehouseMap.get(warehouseId).getLocaleString("name").getLocaleValue();
						addMessage(dataEntities[index], getUnSetMessageFormat(orgName,warehouseName), ErrorLevel.Error);
					}
				}
			}
		}
	}
	
	/**
     * 返回调拨单对方仓库所用的库存组织字段名
     * @param bill 单据
     * @return 组织字段名，非调拨单返回空串
     */
    private String getTransOrgField(DynamicObject bill) {
        // An empty string for other bill types; the caller reads it only in the transfer-out and
        // transfer-in branches.
        String transOrgField = "";
        if ("im_transoutbill".equals(entityKey)) {
            String transSit = bill.getString("transit");
            // On a transfer-out bill, transit "B" means the in warehouse is paired with inorg;
            // otherwise it is paired with org.
            if ("B".equals(transSit)) {
                transOrgField = "inorg";
            } else {
                transOrgField = "org";
            }
        } else if ("im_transinbill".equals(entityKey)) {
            String transSit = bill.getString("transit");
            // On a transfer-in bill, transit "A" means the out warehouse is paired with outorg;
            // otherwise it is paired with org.
            if ("A".equals(transSit)) {
                transOrgField = "outorg";
            } else {
                transOrgField = "org";
            }
        }
        return transOrgField;
    }
	
	/**
	 * 返回库存组织和仓库的Map
	 * @param warehouseRowMap 组织-仓库  数据行Map
	 * @param orgMap 组织MAP
	 * @param warehouseMap 仓库MAP
	 * @return 组织ID-仓库ID集合
	 */
	private HashMap<Long, Set<Long>> getAllOrgWarehouseMap(HashMap<String, Set<Integer>> warehouseRowMap, HashMap<Long, DynamicObject> orgMap, HashMap<Long, DynamicObject> warehouseMap) {
		HashMap<Long, Set<Long>> orgWarehouseMap = new HashMap<>(this.dataEntities.length);
		// Decided once, from the first bill's field metadata, and then applied to every bill in
		// the batch.
		boolean isCheckOutOrgWarehouse = isCheckOutOrgWarehouse();
		// Assembly, disassembly and adjust bills also carry a warehouse1 on each row's afterentity
		// subentries, checked against the main org.
		boolean isTransBill = getEntityKey().equals("im_assembbill") || getEntityKey().equals("im_disassemblebill") || getEntityKey().equals("im_adjustbill");
		// Transfer-in bills skip the out-org cross check; their out warehouse is checked below
		// with the org from getTransOrgField instead.
		boolean isTransIn = "im_transinbill".equals(getEntityKey());
		for (ExtendedDataEntity entity : this.dataEntities) {
			DynamicObject bill = entity.getDataEntity();
			/*获取所有库存组织和仓库*/
			if(getEntityKey().equals("im_initbill")) {
				// Init bills add no pairs, so a batch of them passes without a lookup.
				continue;
			}
			String transOrgField = getTransOrgField(bill);
			DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");
			for (DynamicObject item : entry) {
				// isOrgInEntry chooses whether org fields are read from the entry row or from the
				// bill header; warehouse fields are always read from the row.
				DynamicObject orgSource = isOrgInEntry ? item : bill;
				getAllOrgWarehouse(entity, orgWarehouseMap, warehouseRowMap, item, orgSource.getDynamicObject(orgField), this.warehouseField, orgMap, warehouseMap);
				
				// 交叉检查
				if (isCheckOutOrgWarehouse && !isTransIn) {
					getAllOrgWarehouse(entity, orgWarehouseMap, warehouseRowMap, item, orgSource.getDynamicObject(this.outOrgField), this.outWarehouseField, orgMap, warehouseMap);
				}
				
				//组装拆卸、形态转换
				if(isTransBill) {
					DynamicObjectCollection afterEntryDycs = item.getDynamicObjectCollection("afterentity");
					for (DynamicObject afterDyc : afterEntryDycs) {
						getAllOrgWarehouse(entity, orgWarehouseMap, warehouseRowMap, afterDyc, orgSource.getDynamicObject(this.orgField), "warehouse1", orgMap, warehouseMap);
					}
				}
				
				if ("im_purinbill".equals(this.entityKey)&&!bill.getBoolean("isvirtualbill")) {
					getAllOrgWarehouse(entity, orgWarehouseMap, warehouseRowMap, item, orgSource.getDynamicObject(this.orgField), this.outWarehouseField, orgMap, warehouseMap);
				}
				 if ("im_invinspectbill".equals(this.entityKey)) {
						getAllOrgWarehouse(entity, orgWarehouseMap, warehouseRowMap, item, orgSource.getDynamicObject(this.orgField), this.outWarehouseField, orgMap, warehouseMap);
						getAllOrgWarehouse(entity, orgWarehouseMap, warehouseRowMap, item, orgSource.getDynamicObject(this.orgField), "qualifiedwarehouse", orgMap, warehouseMap);
						getAllOrgWarehouse(entity, orgWarehouseMap, warehouseRowMap, item, orgSource.getDynamicObject(this.orgField), "unqualifiedwarehouse", orgMap, warehouseMap);
				 }
				 //销售出库单
				   if ("im_saloutbill".equals(this.entityKey)&&!bill.getBoolean("isvirtualbill")) {
						getAllOrgWarehouse(entity, orgWarehouseMap, warehouseRowMap, item, orgSource.getDynamicObject(this.orgField), this.inWarehouseField, orgMap, warehouseMap);
				    }
				 //调拨出库单
				   if ("im_transoutbill".equals(this.entityKey)) {
						// Example: a transfer-out row with transit "B", inorg 7 and inwarehouse 9
						// adds pair "7,9" for this bill.
						getAllOrgWarehouse(entity, orgWarehouseMap, warehouseRowMap, item, orgSource.getDynamicObject(transOrgField), this.inWarehouseField, orgMap, warehouseMap);
				    }
				 //调拨入库单
				   if ("im_transinbill".equals(this.entityKey)) {
						getAllOrgWarehouse(entity, orgWarehouseMap, warehouseRowMap, item, orgSource.getDynamicObject(transOrgField), this.outWarehouseField, orgMap, warehouseMap);
				    }
				   
				
			}
		}
		return orgWarehouseMap;
	}
	
	
	/**
	 * 是否需要校验调出组织和调出仓库
	 * @return 单据同时有调出组织和调出仓库字段时返回true
	 */
	private boolean isCheckOutOrgWarehouse(){
		boolean hasOutOrg = false;
		boolean hasOutWareHouse = false;
		// Only the first bill is inspected; the out warehouse is looked up on the entry type, and
		// the out org on the entry type or the header type depending on isOrgInEntry.
		DynamicObjectCollection entryDyc = this.dataEntities[0].getDataEntity().getDynamicObjectCollection("billentry");
		if(isOrgInEntry && !CommonUtils.isNull(entryDyc)) {
			hasOutOrg = entryDyc.getDynamicObjectType().getProperties().containsKey(this.outOrgField);
		}else {
			hasOutOrg = this.dataEntities[0].getDataEntity().getDynamicObjectType().getProperties().containsKey(this.outOrgField);
		}
		if (hasOutOrg&&!CommonUtils.isNull(entryDyc)) {
		    hasOutWareHouse = entryDyc.getDynamicObjectType().getProperties().containsKey(this.outWarehouseField) ;
		}
		return hasOutOrg && hasOutWareHouse;
	}
	
	/**
	 * 获取库存组织和仓库
	 * @param entity
	 * @param orgWarehouseMap 组织-仓库Map
	 * @param warehouseRowMap 组织-仓库条件  数据行Map
	 * @param entry 单据体行
	 * @param org 库存组织
	 * @param warehouse 仓库字段
	 * @param orgMap 组织MAP
	 * @param warehouseMap 仓库MAP
	 */
	private void getAllOrgWarehouse(ExtendedDataEntity entity, HashMap<Long, Set<Long>>orgWarehouseMap, HashMap<String, Set<Integer>> warehouseRowMap, DynamicObject entry, DynamicObject org,String warehouse, HashMap<Long, DynamicObject> orgMap, HashMap<Long, DynamicObject> warehouseMap){
		// The warehouse field name is resolved on the given row, which may be an afterentity row;
		// a null org or warehouse means no pair is recorded.
		DynamicObject warehouseDyc = entry.getDynamicObject(warehouse);
		if(CommonUtils.isNull(org) || CommonUtils.isNull(warehouseDyc)) {return;}
		
		// Later puts for the same id replace earlier objects; they are kept only to read names for
		// messages.
		orgMap.put((Long)org.getPkValue(),org);
		warehouseMap.put((Long)warehouseDyc.getPkValue(),warehouseDyc);
		
		orgWarehouseMap.computeIfAbsent((Long)org.getPkValue(), k -> new HashSet<Long>());
		orgWarehouseMap.get(org.getPkValue()).add((Long)warehouseDyc.getPkValue());
		// For org 100 and warehouse 200 the key is "100,200", the format validate and
		// addUnInitMessage rebuild from the settings.
		StringBuilder orgWarehouseSbf = new StringBuilder();
		orgWarehouseSbf.append(org.getPkValue());
		orgWarehouseSbf.append(',');
		orgWarehouseSbf.append(warehouseDyc.getPkValue());
		String orgWarehouseKey =orgWarehouseSbf.toString();
		
		warehouseRowMap.computeIfAbsent(orgWarehouseKey, k -> new HashSet<Integer>());
		// Stores the bill's position in dataEntities, not the row, so a bill referencing the same
		// pair on many rows is listed once.
		warehouseRowMap.get(orgWarehouseKey).add(entity.getDataEntityIndex());
	}
	
	/**
	 * 添加不重复的仓库未结束初始化错误信息
	 * @param warehouseRowMap 组织-仓库  数据行Map
	 * @param unInitWarehouseSettings  未结束初始化的仓库设置
	 */
	private void addUnInitMessage(HashMap<String, Set<Integer>> warehouseRowMap, List<DynamicObject> unInitWarehouseSettings) {
		for (DynamicObject item : unInitWarehouseSettings) {
			String orgWarehouseKey = item.getDynamicObject("org").getPkValue()+","+item.getDynamicObject("warehouse").getPkValue();
			// Each "A" setting came from a pair collected here, so its key is looked up to find
			// every bill that used it.
			for (Integer index : warehouseRowMap.get(orgWarehouseKey)) {				
				//采购入库和销售出库的期初单可以未结束初始化
				boolean isInitTypeBill = getEntityKey().equals("im_purinbill") || getEntityKey().equals("im_saloutbill");
				DynamicObject bill = this.dataEntities[index].getDataEntity();
				if(isInitTypeBill && bill.getBoolean("isinitbill")) {
					continue;
				}
				String orgName = item.getDynamicObject("org").getLocaleString("name").getLocaleValue();
				String warehouseName =  item.getDynamicObject("warehouse").getLocaleString("name").getLocaleValue();
				addMessage(this.dataEntities[index], String.format(getMessageFormat(), orgName,warehouseName), ErrorLevel.Error);
			}
		}
	}
}
