/*
 * Normalises imported inventory bills in place, each with billentry rows and afterentity sub rows,
 * and records problems as text messages instead of throwing. Construction runs the whole pass.
 * First, one batch step caches measurement units, auxiliary-property values and flexfield names
 * for every material. Then each entry and each of its sub entries is adjusted against those
 * caches: units, rounded quantities, second unit, auxiliary properties and lot number. Finally,
 * serial-number text is turned into saved relation records, which are skipped once any message
 * exists. Callers read the messages through getErrorMsg after construction.
 */
package kd.scmc.im.validator.improt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.helper.AuxQtyAndUnitHelper;
import kd.scmc.im.enums.PrecisionAccountEnum;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The caches and the error list are filled during construction for the list passed in, so an
 * instance belongs to that one batch and errorMsg only grows.
 */
public class TransFormImportHandle {
	private static final Log log = LogFactory.getLog(TransFormImportHandle.class);

	//错误消息集合
	private List<String> errorMsg = new ArrayList<>();//用于提示错误消息
	//物料属性集合
	private Map<Long, List<String>> materialAux = new HashMap<>();//用于存储物料的辅助属性信息
	//物料属性名保存列表
	private List<String> flexFieldlist = new ArrayList<>(); //用辅助属性的字段名称(flexfileld)，用于保存导入数据中属性字段名称

	//计量单位表信息：key-物料id，值:计量单位ids
	private Map<Long, List<Long>> unitlist = null;//用于保存计量单位表信息
	//单位表信息  key-单位id
	private Map<Object, DynamicObject> unitsMap = null;//用于根据单位id从缓存中拿到计量单位相关信息
	//单位换算率，key-物料,原单位,换算单位
	private Map<String, Map<Integer, Integer>> unitRateConv = new HashMap<>();

	/**
	 * All processing happens inside the constructor; when it returns, the bills have been modified
	 * and any problems sit in the message list.
	 */
	public TransFormImportHandle(List<DynamicObject> datas) {
		initData(datas);
	}


	private void initData(List<DynamicObject> datas) {
		beforeHandleBills(datas);

		// The form id is taken from the first bill only and reused for the rest of the list,
		// because it is set once and never reset.
		String formId = null;
		for (DynamicObject data : datas){
			if (StringUtils.isBlank(formId)){
				formId = data.getDataEntityType().getName();
			}
			DynamicObject currency = null;
			// Only these two forms read a currency; for any other form currency stays null and the
			// processing-fee rounding below is skipped.
			if ("im_disassemblebill".equals(formId) || "im_assembbill".equals(formId)){
				currency = data.getDynamicObject("currency");
			}
			DynamicObjectCollection enrtyList = data.getDynamicObjectCollection("billentry");
			for (DynamicObject entry : enrtyList) {
				// Read before handleEntry rounds it, so the usage rate below is computed from the
				// imported, unrounded quantity.
				BigDecimal qty = entry.getBigDecimal("qty");

				// On assembly bills the fee lives on the entry; a missing fee becomes zero, and
				// 12.345 with amtprecision 2 becomes 12.35.
				if("im_assembbill".equals(formId) && currency != null) {
					BigDecimal processingFee = entry.getBigDecimal("processingfee");
					processingFee = processingFee==null?BigDecimal.ZERO:processingFee;
					processingFee = processingFee.setScale(currency.getInt("amtprecision"), BigDecimal.ROUND_HALF_UP);
					entry.set("processingfee", processingFee);//加工费:金额精度,4字舍5入,ROUND_HALF_UP
				}
				handleEntry(entry);
				DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("afterentity");
				for (DynamicObject subEntry : subEntrys) {
					// On disassembly bills the fee lives on the sub entries instead and is rounded
					// the same way.
					if("im_disassemblebill".equals(formId) && currency != null){
						BigDecimal processingFee = subEntry.getBigDecimal("processingfee");
						processingFee = processingFee==null?BigDecimal.ZERO:processingFee;
						processingFee = processingFee.setScale(currency.getInt("amtprecision"), BigDecimal.ROUND_HALF_UP);
						subEntry.set("processingfee", processingFee);//加工费:金额精度,4字舍5入,ROUND_HALF_UP
					}

					// Usage rate is the sub quantity per unit of entry quantity at 10 decimals,
					// e.g. qty1 3 and qty 4 give 0.7500000000; a null or zero entry qty leaves the
					// stored rate untouched.
					if("im_disassemblebill".equals(formId) || "im_assembbill".equals(formId)) {
						BigDecimal subQty = subEntry.getBigDecimal("qty1");
						subQty = subQty == null ? BigDecimal.ZERO : subQty;
						if (qty != null && qty.compareTo(BigDecimal.ZERO) != 0) {
							subEntry.set("usagerate", subQty.divide(qty, 10, BigDecimal.ROUND_HALF_UP));

						}
					}

					handleSubEntry(subEntry);
				}
			}
		}

		// Runs after every entry has been normalised, so serial counts are compared with the base
		// quantities that check2UnitAndQty has just derived.
		afterHandleBills(datas);
	}

	/**
	 * Same four checks as handleEntry, with the true flag switching each field key to its
	 * sub-entry name such as material1, unit1 or qty1.
	 */
	private void handleSubEntry(DynamicObject subEntry) {
		//计量单位和数量单位重置
		check2UnitAndQty(subEntry, true); 
		//根据存货信息重置第二计量单位
		checkByUnit2nd(subEntry, true);
		//物料属性控制
		check4auxpty(subEntry, true);
		//物料批号控制
		check4Lot(subEntry, true);
	}

	/**
	 * 业务单据(集)信息处理前:<br>扩展该接口实现业务单(集)处理前的操作
	 * @param datas 待处理的业务单据(集)
	 */
	protected void beforeHandleBills(List<DynamicObject> datas){
		// Must run before any entry check, since those read unitlist, unitsMap, materialAux and
		// flexFieldlist, which stay null or empty until this call.
		cache2Auxpty(datas);//缓存物料的辅助属性值
	}

	/**
	 * 业务单据(集)中具体的单据信息处理逻辑:<br>扩展该接口，实现自定义的处理逻辑
	 * @param entry 待处理业务单分录信息
	 */
	protected void handleEntry(DynamicObject entry) {

		//计量单位和数量单位重置
		check2UnitAndQty(entry, false); 
		//根据存货信息重置第二计量单位
		checkByUnit2nd(entry, false);
		//物料属性控制
		check4auxpty(entry, false);
		//物料批号控制
		check4Lot(entry, false);
	}

	/**
	 * 业务单据(集)处理结束后:<br>扩展该接口实现业务单(集)处理结束后的操作
	 * @param datas 待处理的业务单据(集)
	 */
	protected void afterHandleBills(List<DynamicObject> datas){

		handleSnTextTag(datas);
	}

	//处理序列号：补齐单据及分录内码，生成并保存序列号关联信息
	private void handleSnTextTag(List<DynamicObject> datas){
		//收集需要重新生成单据id的数量
		int needBillIdCount = 0;
		// Three passes: count rows whose key is not yet positive, allocate exactly that many
		// global ids per level, and assign them in the same traversal order; then build serial
		// relations keyed on those ids. Rows without serial text also receive ids.
		int needEntryIdCount = 0;
		int needSubEntryIdCount = 0;
		//遍历计算需要生成的id数量
		for (DynamicObject data : datas) {
			//单据内码
			if ((Long) data.getPkValue() <= 0){
				needBillIdCount ++;
			}
			DynamicObjectCollection entries = data.getDynamicObjectCollection("billentry");
			for (DynamicObject entry : entries) {
				//分录内码
				if ((Long) entry.getPkValue() <= 0) {
					needEntryIdCount ++;
				}
				DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("afterentity");
				for (DynamicObject subEntry : subEntries) {
					//子分录内码
					if ((Long) subEntry.getPkValue() <= 0){
						needSubEntryIdCount ++;
					}
				}
			}
		}
		// The assigning pass visits rows in the same order as the counting pass, which keeps each
		// array index within its length; an empty array stands in when a level needs no ids.
		long[] billIds = needBillIdCount > 0 ? DB.genGlobalLongIds(needBillIdCount) : new long[] {};
		long[] entryIds= needEntryIdCount > 0 ? DB.genGlobalLongIds(needEntryIdCount) : new long[] {};
		long[] subEntryIds = needSubEntryIdCount > 0 ? DB.genGlobalLongIds(needSubEntryIdCount) : new long[] {};

		//取用新id时的下标
		int billIdIdx = 0;
		int entryIdIdx = 0;
		int subEntryIdIdx = 0;

		// Only rows with non-blank serial text are collected, and only those are looked up in the
		// relation table.
		Set<Long> allEntryIds = new HashSet<>();
		Set<Long> allSubEntryIds = new HashSet<>();
		//更新单据内码
		for (DynamicObject data : datas) {
			//单据内码
			long billId = (Long) data.getPkValue();
			if (billId <= 0){
				billId = billIds[billIdIdx++];
				data.set("id", billId);
			}
			DynamicObjectCollection entries = data.getDynamicObjectCollection("billentry");
			for (DynamicObject entry : entries) {
				//分录内码
				long entryId = (Long) entry.getPkValue();
				if (entryId <= 0) {
					entryId = entryIds[entryIdIdx++];
					entry.set("id", entryId);
				}
				if (!StringUtils.isBlank(entry.getString("sntext_tag"))){
					allEntryIds.add(entryId);
				}

				DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("afterentity");
				for (DynamicObject subEntry : subEntries) {
					//子分录内码
					long subEntryId = (Long) subEntry.getPkValue();
					if (subEntryId <= 0){
						subEntryId = subEntryIds[subEntryIdIdx++];
						subEntry.set("id", subEntryId);
					}
					if (!StringUtils.isBlank(subEntry.getString("sntext1_tag"))){
						allSubEntryIds.add(subEntryId);
					}
				}
			}
		}

		// Lookups are made per level, because the entry key separates billentry relations from
		// afterentity relations that might share an id.
		Map<Long, DynamicObject> existEntryRelMap = new HashMap<>(16);
		getSnRelation("billentry", allEntryIds, existEntryRelMap);

		Map<Long, DynamicObject> existSubEntryRelMap = new HashMap<>();
		getSnRelation("afterentity", allSubEntryIds, existSubEntryRelMap);

		List<DynamicObject> updateSNRelationsForSave = new ArrayList<>(16);
		List<DynamicObject> newSNRelationsForSave = new ArrayList<>(16);
		for (DynamicObject data : datas) {
			//单据内码
			long billId = (Long) data.getPkValue();
			String billType = data.getDynamicObjectType().getName();
			DynamicObject org = data.getDynamicObject("org");
			Object invOrgId = (org != null ? org.getPkValue() : null);
			DynamicObjectCollection entries = data.getDynamicObjectCollection("billentry");
			// Row numbers count from 1 within each bill for entries and within each entry for sub
			// entries; they are used only in error messages.
			int entryIndex = 1;
			for (DynamicObject entry : entries) {
				//分录序列号关联
				DynamicObject entryRel = buildSNRelation(billType, billId, "billentry", entry,
						entryIndex, "sntext_tag", "baseqty", invOrgId, existEntryRelMap);
				if (entryRel != null) {
					Object pkValue = entryRel.getPkValue();
					// A relation with a non-zero key was loaded from the table and goes to the
					// update list; a freshly created one goes to the insert list.
					if (pkValue != null && !pkValue.equals(0L)) {
						updateSNRelationsForSave.add(entryRel);
					}else {
						newSNRelationsForSave.add(entryRel);
					}
				}

				DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("afterentity");
				int subEntriesIndex = 1;
				for (DynamicObject subEntry : subEntries) {
					//子分录序列号关联
					DynamicObject subEntryRel = buildSNRelation(billType, billId, "afterentity", subEntry,
							subEntriesIndex, "sntext1_tag", "baseqty1", invOrgId, existSubEntryRelMap);
					if (subEntryRel != null) {
						Object pkValue = subEntryRel.getPkValue();
						if (pkValue != null && !pkValue.equals(0L)) {
							updateSNRelationsForSave.add(subEntryRel);
						}else {
							newSNRelationsForSave.add(subEntryRel);
						}
					}
					subEntriesIndex++;
				}
				entryIndex++;
			}
		}

		// Any message, including unit or conversion errors from the entry checks, cancels every
		// serial save for the whole batch; the ids assigned above stay on the bills.
		if (!errorMsg.isEmpty()){
			return;
		}

		// Updates and inserts are saved in two separate calls, updates first.
		if (!updateSNRelationsForSave.isEmpty()) {
			SaveServiceHelper.save(updateSNRelationsForSave.toArray(new DynamicObject[0]));
		}

		if (!newSNRelationsForSave.isEmpty()) {
			SaveServiceHelper.save(newSNRelationsForSave.toArray(new DynamicObject[0]));
		}
	}

	private void getSnRelation(String entryKey, Set<Long> allEntryIds, Map<Long, DynamicObject> existEntryRelMap) {
		// An empty id set skips the query. When several stored relations share an entry id, the
		// last one loaded wins in the map.
		if (allEntryIds.isEmpty()){
			return;
		}
		//查询序列号关联表信息
		QFilter entryFilter = new QFilter("entrykey", "=", entryKey)
				.and("entryid", "in", allEntryIds);

		// The entryentity columns are selected because buildSNRelation clears and rewrites them on
		// the loaded relation.
		String selectProperties = "billtype,billid,entrykey,entryid,entryentity.snnumber,entryentity.snmainfileid,entryentity.seq,entryentity.invorg,entryentity.handlestatus";
		DynamicObject[] existRels = BusinessDataServiceHelper.load("sbs_billsnrelation", selectProperties,
				entryFilter.toArray());
		for (DynamicObject rel : existRels) {
			existEntryRelMap.put(rel.getLong("entryid"), rel);
		}
	}

	private DynamicObject buildSNRelation(String billType, long billId, String entryKey, DynamicObject entry,
			int entryIndex, String snTextTagKey, String baseQtyKey, Object invOrgId, Map<Long, DynamicObject> existRelMap) {
		// Returns null when the row has no usable serials or when their count differs from the
		// base quantity; a mismatch also records a message, which in turn blocks all saving in
		// handleSnTextTag.
		String snTextTag = entry.getString(snTextTagKey);
		if (StringUtils.isBlank(snTextTag)) {
			return null;
		}

		// Serials are split on commas, trimmed, and blank pieces dropped, so " A1, A2,,A3 " yields
		// three serials.
		String[] rawArray = snTextTag.split(",");
		List<String> snList = new ArrayList<>();
		for (String sn : rawArray) {
			if (!StringUtils.isBlank(sn)) {
				snList.add(sn.trim());
			}
		}
		if (snList.isEmpty()) {
			return null;
		}
		BigDecimal baseQty = entry.getBigDecimal(baseQtyKey);
		// The base quantity is truncated to an int, so 2.9 counts as 2; a null base quantity
		// counts as 0, making any serial text too many.
		int baseQtyInt = baseQty == null ? 0 : baseQty.intValue();
		//序列号数量与基本数量不一致时提示
		if(snList.size() > baseQtyInt) {
			IDataEntityType dataEntityType = entry.getDataEntityType();
			//获取实体名称
			LocaleString displayName = dataEntityType.getDisplayName();
			errorMsg.add(
					ResManager.loadKDString("{0}第{1}行，序列号数量{2}大于基本数量{3}，请修改。",
							"IM-E-snQtyOver", "scmc-im-opplugin",
							displayName.getLocaleValue(), entryIndex, snList.size(), baseQtyInt));
			return null;
		}
		if(snList.size() < baseQtyInt) {
			IDataEntityType dataEntityType = entry.getDataEntityType();
			//获取实体名称
			LocaleString displayName = dataEntityType.getDisplayName();
			errorMsg.add(
					ResManager.loadKDString("{0}第{1}行，序列号数量{2}小于基本数量{3}，请修改。",
							"IM-E-snQtyLess", "scmc-im-opplugin",
							displayName.getLocaleValue(), entryIndex, snList.size(), baseQtyInt));
			return null;
		}

		// By now the row carries the id assigned in handleSnTextTag, and that id is the key into
		// the map of loaded relations.
		long entryId = (Long) entry.getPkValue();

		//查询序列号关联表信息
		DynamicObject billSNRelation = existRelMap.get(entryId);

		// A new relation gets its header fields set here; a loaded one keeps its header and only
		// has its rows replaced.
		if (billSNRelation == null) {
			billSNRelation = BusinessDataServiceHelper.newDynamicObject("sbs_billsnrelation");
			billSNRelation.set("billtype", billType);
			billSNRelation.set("entrykey", entryKey);
			billSNRelation.set("billid", billId);
			billSNRelation.set("entryid", entryId);
		}

		DynamicObjectCollection entryEntity = billSNRelation.getDynamicObjectCollection("entryentity");
		// Old serial rows are discarded so the relation mirrors the imported list exactly,
		// renumbered from 1, each row carrying the bill's inventory org and status A.
		entryEntity.clear();
		int seq = 1;
		for (String sn : snList) {
			DynamicObject snRow = entryEntity.addNew();
			snRow.set("snnumber", sn);
			snRow.set("seq", seq++);
			snRow.set("invorg", invOrgId);
			snRow.set("handlestatus", "A");
		}

		return entryEntity.size() > 0 ? billSNRelation : null;
	}

	/**
	 * 缓存物料的辅助属性值、计量单位信息及导入数据中的辅助属性字段名称<br>
	 *
	 * @param datas 待处理业务单据(集)
	 */
	private void cache2Auxpty(List<DynamicObject> datas){

		// Ids are gathered in one pass over all bills, then one query per cache is issued rather
		// than one per row: unit lists for the master ids, unit records, flexfield names, and
		// enabled auxiliary-property values.
		List<String> auxList = null;
		Set<Long> masterIdSet = new HashSet<>();
		Set<String> keySet = new HashSet<>();
		List<Long> materialIds = new ArrayList<>();
		Set<Long> invUnitIds = new HashSet<>(16);
		for (DynamicObject data : datas) {

			DynamicObjectCollection enrtyList = data.getDynamicObjectCollection("billentry");
			for (DynamicObject entry : enrtyList) {
				DynamicObject materialDym = entry.getDynamicObject("material");
				DynamicObject material = materialDym == null ? null : materialDym.getDynamicObject("masterid");
				// The inventory unit is cached for defaulting an empty unit, and the auxiliary
				// unit for setting the second unit. Sub entries are cached even when the entry
				// has no material.
				if (material != null) {
					invUnitIds.add(materialDym.getLong("inventoryunit_id"));
					invUnitIds.add(material.getLong("auxptyunit_id"));
				}
				DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("afterentity");
				for (DynamicObject subEntry : subEntrys) {
					DynamicObject materialDym1 = subEntry.getDynamicObject("material1");
					if (materialDym1 == null) {
						continue;
					}
					DynamicObject material1 = materialDym1.getDynamicObject("masterid");
					if (material1 == null) {
						continue;
					}
					// Sub entries without a material or master are skipped here and again inside
					// addMaterialIds.
					invUnitIds.add(materialDym1.getLong("inventoryunit_id"));
					invUnitIds.add(material1.getLong("auxptyunit_id"));

				}
				// Sub entries are collected once per entry, and the entries themselves once per
				// bill after this loop.
				addMaterialIds(masterIdSet, keySet, materialIds, subEntrys, true);
			}

			//主实体
			addMaterialIds(masterIdSet, keySet, materialIds, enrtyList, false);
		}

		//物料的计量单位集合
		this.unitlist = AuxQtyAndUnitHelper.getAssistMUListResult(materialIds, "1");
		// cacheUnit adds every unit id from unitlist to invUnitIds, so unitsMap covers the
		// material unit lists as well as the inventory and auxiliary units gathered above.
		this.unitsMap = cacheUnit(invUnitIds);

		//获取属性名称
		DynamicObjectCollection auxp = QueryServiceHelper.query("bd_auxproperty", "flexfield", new QFilter[] { new QFilter("flexfield", "in", keySet) });
		// Only flexfields that exist in bd_auxproperty end up in flexFieldlist, stored by their
		// flexfield, the key of the auxpty JSON.
		auxp.forEach(v -> flexFieldlist.add(v.getString("flexfield")));

		// Only materials whose rows carried an auxpty value are queried; the others never get an
		// entry in materialAux.
		if(masterIdSet.size()>0) {
			//查询物料拥有的辅助属性值
			DynamicObject[] auxptyV = BusinessDataServiceHelper.load("bd_auxptyvalue", "entryentity.auxptyvalueid,material",
					new QFilter[]{new QFilter("material", "in", masterIdSet),
							new QFilter("entryentity.isenable", "=", Boolean.TRUE) });

			for (DynamicObject aux : auxptyV) {
				DynamicObjectCollection col = aux.getDynamicObjectCollection("entryentity");
				// Several value records for one material are merged into a single list keyed by
				// master id.
				Long materialId = aux.getLong("material.id");
				List<String> auxListValue = materialAux.get(materialId);
				//将属性关联到物料list中
				auxList = auxListValue != null ? auxListValue : new ArrayList<>();
				for (DynamicObject colEntry : col) {
					auxList.add(colEntry.getString("auxptyvalueid"));
				}
				materialAux.put(materialId, auxList);
			}
		}

	}

	/**
	 * 从缓存加载计量单位信息
	 * @param unitIdSet 需要额外加载的单位id
	 * @return key-单位id的计量单位信息
	 */
	private Map<Object, DynamicObject> cacheUnit(Set<Long> unitIdSet) {
		// Returns an empty map when the unit lists are empty, even if unitIdSet holds ids. Every
		// later unit lookup then misses, and check2UnitAndQty records a base-unit error for each
		// row with a material.
		if(unitlist == null || unitlist.isEmpty()){
			return new HashMap<>(16);
		}
		// Adds to the caller's set rather than a copy.
		for (List<Long> unitIds : unitlist.values()) {
			unitIdSet.addAll(unitIds);
		}

		if (unitIdSet.isEmpty()) {
			return new HashMap<>(16);
		}

		return BusinessDataServiceHelper.loadFromCache(unitIdSet.toArray(), "bd_measureunits");
	}

	/**
	 * 收集分录的物料id及辅助属性字段
	 * @param masterIdSet
	 * @param keySet
	 * @param materialIds
	 * @param enrtyList
	 * @param isSubEntry
	 */
	private void addMaterialIds(Set<Long> masterIdSet, Set<String> keySet, List<Long> materialIds,
			DynamicObjectCollection enrtyList, boolean isSubEntry) {

		// A null collection adds nothing; rows without a material are skipped.
		if (enrtyList == null) {
			return;
		}

		String materialKey = isSubEntry ? "material1" : "material";
		String auxptyKey = isSubEntry ? "auxpty1" : "auxpty";

		for (DynamicObject entry : enrtyList) {
			DynamicObject materialDym = entry.getDynamicObject(materialKey);
			if(materialDym == null){
				continue;
			}
			// materialIds is a list kept free of duplicates by this contains check, so each master
			// id reaches the unit-list helper once.
			long materialId = (long) materialDym.getDynamicObject("masterid").getPkValue();
			if (!materialIds.contains(materialId)) {
				materialIds.add(materialId);
			}
			DynamicObject auxpty = entry.getDynamicObject(auxptyKey);
			if(auxpty == null){
				continue;
			}
			// The auxpty value is JSON keyed by flexfield name; keys from all rows go into keySet
			// for the single bd_auxproperty query.
			Map<String, String> jsonMap = SerializationUtils.fromJsonString(auxpty.getString("value"), Map.class);
			keySet.addAll(jsonMap.keySet());
			if(!materialAux.containsKey(materialId)) {
				masterIdSet.add(materialDym.getLong("masterid.id"));
			}
		}
	}
	/**
	 * 重置计量单位、基本单位，并按单位精度处理数量和基本数量
	 * @param entry  单据entry
	 */
	public final void check2UnitAndQty(DynamicObject entry, boolean isSubEntry) {
		//获取物料id
		Long masterMaterialId = 0l;
		// Steps: default the unit, set the material master and base unit, check that the unit
		// belongs to the material, round qty to the unit precision, then derive baseqty through
		// the cached conversion rate. Each failure records one message and returns, leaving the
		// later fields as imported.
		String materialKey = isSubEntry ? "material1" : "material";
		String unitKey = isSubEntry ? "unit1" : "unit";
		String masteridKey = isSubEntry ? "materialmasterid1" : "materialmasterid";
		String baseUnitKey = isSubEntry ? "baseunit1" : "baseunit";
		String qtyKey = isSubEntry ? "qty1" : "qty";
		String baseQtyKey = isSubEntry ? "baseqty1" : "baseqty";
		String entryName = entry.getDataEntityType().getDisplayName().getLocaleValue();

		DynamicObject materialDym = entry.getDynamicObject(materialKey);
		if(materialDym == null){
			return;
		}
		DynamicObject unit = entry.getDynamicObject(unitKey);
		if(unit == null){
			//未录入单位时取物料的库存单位
			Long unitId = materialDym.getLong("inventoryunit_id");
			unit = unitsMap.get(unitId);
			// A missing unit defaults to the material's inventory unit, looked up only in the
			// batch cache. When it is not there the unit stays empty and the unit error below is
			// recorded.
			entry.set(unitKey, unit);
		}
		//获取物料基本信息
		DynamicObject masterMaterial = materialDym.getDynamicObject("masterid");
		DynamicObject baseUnit = null;
		if(masterMaterial != null){
			masterMaterialId = (long) masterMaterial.getPkValue();
			// The base unit is looked up only in unitsMap; a master without one falls through to
			// the base-unit error.
			baseUnit = unitsMap.get(masterMaterial.getLong("baseunit_id"));
		}
		//物料主档
		entry.set(masteridKey, masterMaterial);
		if(baseUnit == null){
			errorMsg.add(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_MATERIAL_BASEUNIT()));
			return;
		}
		entry.set(baseUnitKey, baseUnit);
		//获取物料对应的计量单位集合
		List<Long> unitIds = unitlist.get(masterMaterialId);

		// The unit must be set and be one of the material's measurement units. Otherwise qty and
		// baseqty are left unrounded.
		if(unitIds == null || unit == null || !unitIds.contains(unit.getLong("id"))) {
			String msg = ResManager.loadKDString("{0}：物料{1}对应的计量单位不存在。",
					"TransFormImportHandle_1", "scmc-im-opplugin",
					entryName, materialDym.getString("masterid.name"));
			errorMsg.add(msg);
			return;
		}

		//单位的精度
		int precision = unit.getInt("precision");
		//基本单位的精度
		int basePrecision = baseUnit.getInt("precision");
		//单位精度的舍入规则
		String precisionaccountStr = unit.getString("precisionaccount");
		//基本单位的精度的舍入规则
		String basePrecisionaccountStr = baseUnit.getString("precisionaccount");

		int precisionaccount = BigDecimal.ROUND_HALF_UP;
		int basePrecisionaccount = BigDecimal.ROUND_HALF_UP;

		// A non-blank precisionaccount is parsed as an int rounding mode for setScale; a blank one
		// keeps half-up.
		if (!StringUtils.isEmpty(precisionaccountStr)) {
			precisionaccount = Integer.parseInt(precisionaccountStr);
		}

		if (!StringUtils.isEmpty(basePrecisionaccountStr)) {
			basePrecisionaccount = Integer.parseInt(basePrecisionaccountStr);
		}

		//数量精度
		BigDecimal qty = entry.getBigDecimal(qtyKey);
		// With unit precision 2 and half-up, an imported 2.345 becomes 2.35.
		qty = qty.setScale(precision, precisionaccount);
		entry.set(qtyKey,qty);

		//基本计量单位精度
		String key = masterMaterial.getPkValue()+"_"+unit.getPkValue()+"_"+baseUnit.getPkValue();
		// Rates are cached per material, unit and base-unit triple as a single
		// numerator-to-denominator pair. A missing or zero-numerator conversion is not cached, so
		// it is queried again for each row that needs it and reported each time.
		if (!unitRateConv.containsKey(key)) {

			//物料，原单位，目标单位
			DynamicObject muConv = BaseDataServiceHelper.getMUConv((long) masterMaterial.getPkValue(),
					(long) unit.getPkValue(), (long) baseUnit.getPkValue());
			if (muConv != null && muConv.getInt("numerator") != 0) {
				unitRateConv.put(key,
						Collections.singletonMap(muConv.getInt("numerator"), muConv.getInt("denominator")));
			}

		}
		Map<Integer, Integer> rateMap = unitRateConv.get(key);
		if (rateMap == null) {
			errorMsg.add(ResManager.loadKDString("请检查或维护计量单位的换算率。",
					"BillTplImportHandle_2", "scmc-im-opplugin"));
			return;
		}

		Map.Entry<Integer, Integer> rateEntry = rateMap.entrySet().iterator().next();

		// baseqty = qty × numerator ÷ denominator at the base precision; for example, 2.35 with
		// rate 12/1 and base precision 1 gives 28.2.
		BigDecimal baseQty = qty.multiply(
				new BigDecimal(rateEntry.getKey())).divide(new BigDecimal(rateEntry.getValue()), basePrecision,
				PrecisionAccountEnum.getEnumByVal(basePrecisionaccount));

		entry.set(baseQtyKey, baseQty);
	}

	/**
	 * 获取处理过程中的错误消息
	 * @return 错误消息副本
	 */
	public List<String> getErrorMsg() {
		// Returns a copy, so callers cannot alter the collected messages.
		return new ArrayList<String>(this.errorMsg);
	}

	/**
	 * 根据存货信息重置第二计量单位
	 * @param entry 分录
	 */
	public final void checkByUnit2nd(DynamicObject entry, boolean isSubEntry) {
		// The second unit comes only from unitsMap through the master's auxptyunit_id; a cache
		// miss is treated like no auxiliary unit, clearing the unit and zeroing its quantity.
		String materialKey = isSubEntry ? "material1" : "material";
		String unit2ndKey = isSubEntry ? "unit2nd1" : "unit2nd";
		String qtyUnit2ndKey = isSubEntry ? "qtyunit2nd1" : "qtyunit2nd";

		DynamicObject materialInvInfo = entry.getDynamicObject(materialKey);
		if(materialInvInfo == null){
			return;
		}
		//物料信息
		DynamicObject material =  materialInvInfo.getDynamicObject("masterid");
		if (material == null) {
			return;
		}
		//辅助计量单位
		DynamicObject auxptyUnit = unitsMap.get(material.getLong("auxptyunit_id"));

		Boolean isUseUnit2nd = (auxptyUnit != null);
		//启用第二计量单位
		if (isUseUnit2nd) {
			entry.set(unit2ndKey, auxptyUnit);
		}else {
			entry.set(qtyUnit2ndKey, BigDecimal.ZERO);
			entry.set(unit2ndKey, null);
		}
	}

	/**
	 * 物料属性控制<br>
	 * 1.当物料表不是启用属性时，重置当前数据的物料属性为空<br>
	 * 2.当物料表的【是否使用辅助属性】为true时，筛选出物料所拥有的属性值<br>
	 * 3.存在动态属性时,将筛选结果及动态属性赋值给当前行的属性字段<br>
	 * @param entry 分录
	 */
	public final void check4auxpty(DynamicObject entry, boolean isSubEntry) {

		// Two passes over the imported JSON: the first keeps pairs whose value matches one of the
		// material's enabled value ids from materialAux, and the second adds pairs whose key is a
		// known flexfield.
		String materialKey = isSubEntry ? "material1" : "material";
		String auxptyKey = isSubEntry ? "auxpty1" : "auxpty";
		
		DynamicObject materialDym = entry.getDynamicObject(materialKey);
		DynamicObject auxpty = entry.getDynamicObject(auxptyKey);
		if(materialDym == null || auxpty == null){
			return;
		}
		//处理辅助属性
		Map<String, Object> jsonMap = SerializationUtils.fromJsonString(auxpty.getString("value"), Map.class);
		//用于放置当前物料拥有的属性
		Map<String, Object> auxResult = new HashMap<>();
		//物料id
		Long masterId = materialDym.getLong("masterid.id");
		//物料属性集合
		 List<String> auxList = materialAux.get(masterId);
		 //当物料没有属性集合时，新建集合
		auxList = auxList != null ? auxList : new ArrayList<>();
		//如果此物料的辅助属性未启用，则置属性值为空
		if (!materialDym.getBoolean("masterid.isuseauxpty")) {
			// When the master has auxiliary properties switched off, the whole auxpty field is
			// cleared, whatever was imported.
			entry.set(auxptyKey, null);
			return;
		}
		
		for (Map.Entry<String, Object> next : jsonMap.entrySet()) {
			//自定义辅助属性名称Id
			String auxId = next.getValue().toString();
			for (String aux : auxList) {
				//判断自定义辅助属性名称Id是否和物料所拥有的属性一致
				if (aux.equals(auxId)) {
					auxResult.put(next.getKey(), next.getValue());
				}
			}
		}
		//过滤后的属性 + 导入的动态属性(即在模板中设置的新增属性)
		Set<Map.Entry<String, Object>> josnEntrys = jsonMap.entrySet();
		// The filtered map is written back only when some key is in flexFieldlist, with every
		// such key added. Otherwise the imported value stays as it was.
		for (Map.Entry<String, Object> josnEntry : josnEntrys) {
			String flexField = josnEntry.getKey();
			// 动态属性
			if ( flexFieldlist.contains(flexField) ) { 
				auxResult.put(flexField, josnEntry.getValue());
				String result = SerializationUtils.toJsonString(auxResult);
				auxpty.set("value", result);
			}
		}
	}


	/**
	 * 批号控制<br>
	 * 物料未启用批号时清空批号<br>
	 * @param entry 分录
	 */
	public void check4Lot(DynamicObject entry, boolean isSubEntry) {

		// Reads enablelot from the entry's material object itself; the lot number is blanked when
		// the flag is off, and otherwise the imported value stays.
		String materialKey = isSubEntry ? "material1" : "material";
		String lotNumKey = isSubEntry ? "lotnumber1" : "lotnumber";

		DynamicObject materialInvInfo = entry.getDynamicObject(materialKey);
		if(materialInvInfo == null){
			return;
		}

		//启用批号
		if(!materialInvInfo.getBoolean("enablelot")) {
			entry.set(lotNumKey, "");
		}
	}
}
