/*
 * Finds inventory balance rows with negative available stock for the materials on the first data
 * entity's material entries, and appends one check model per hit to the caller's list. The
 * constructor flag picks the path in billCheck. The auxpty path queries balances by the entries'
 * material ids alone. The lot path first loads the entries' material inventory info records and
 * turns each into a MatInvInfoScope holding a master material and an allowed org set, then keeps
 * only balance rows whose org falls in a matching scope. Models are numbered by seq from 1 within
 * each call.
 */
package kd.scmc.im.validator.midwaylot;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.basedata.AssignQueryResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.scmc.im.entity.MidwayOpenLotBillCheckModel;

/**
 * 负库存检查
 * <ul>
 *     <li>单据物料下，存在可用库存为负的库存即为负库存</li>
 * </ul>
 *
 */
public class NegativeCheckValidator extends AbstractBillCheckValidator {

	private static final Log logger = LogFactory.getLog(NegativeCheckValidator.class);

	/**
	 * True sends billCheck down the path keyed by the entry material field; false uses the
	 * materialinfo field and its control-strategy org scope.
	 */
	private final boolean isAuxpty;

	/**
	 * Defaults to the lot path.
	 */
	public NegativeCheckValidator() {
		this(false);
	}
	public NegativeCheckValidator(boolean isAuxpty) {
		// The parent receives the key "negativecheck", and the same string is written as the check
		// type on every model added here.
		super("negativecheck");
		this.isAuxpty = isAuxpty;
	}

	@Override
	protected void billCheck(List<MidwayOpenLotBillCheckModel> checkModels) {
		// 查询数据: 查询符合条件的实时库存数据
		// 检查规则：可用库存 = 实时库存.数量 - 实时库存.锁库数量
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// Only the first data entity is read; any others in the batch are not checked.
		if(dataEntities == null||dataEntities.length==0){return;}
		DynamicObject formData = dataEntities[0].getDataEntity();
		DynamicObjectCollection materialEntry = formData.getDynamicObjectCollection("materialentryentity");
		if(CollectionUtils.isEmpty(materialEntry)){return;}

		if(isAuxpty){
			billCheckForAuxpty(materialEntry,checkModels);
		}else {
			billCheckForLot(materialEntry,checkModels);
		}
	}

	/** 按分录物料查询其所有的实时库存. */
	private void billCheckForAuxpty(DynamicObjectCollection materialEntry, List<MidwayOpenLotBillCheckModel> checkModels){
		// The HashSet removes duplicate materials, so each material appears once in the balance
		// query filter.
		final Set<Long> masterIds = new HashSet<>(materialEntry.size());
		for(DynamicObject row:materialEntry){
			final DynamicObject material = row.getDynamicObject("material");
			if(material!=null){
				masterIds.add(material.getLong("id"));
			}
		}
		if(masterIds.isEmpty()){return;}

		final QFilter materialFilter = new QFilter("material", "in",masterIds);
		final String selectFields = "id,material,org,warehouse,location,unit,baseunit,unit2nd," +
				"qty,lockqty,baseqty,lockbaseqty,qty2nd,lockqty2nd";
		// No org filter applies on this path, so negative balances of every org holding the
		// material are reported.
		final DynamicObjectCollection balRecords = QueryServiceHelper.query("im_inv_realbalance",
				selectFields, new QFilter[]{materialFilter});
		if(CollectionUtils.isEmpty(balRecords)){return;}
		int seq  = 0;
		for (DynamicObject record : balRecords) {
			// Available stock is the quantity minus its locked part; for example qty 10 with
			// lockqty 12 gives -2.
			final BigDecimal avbQty = record.getBigDecimal("qty").subtract(record.getBigDecimal("lockqty"));
			final BigDecimal avbBaseQty = record.getBigDecimal("baseqty").subtract(record.getBigDecimal("lockbaseqty"));
			final BigDecimal avbQty2nd = record.getBigDecimal("qty2nd").subtract(record.getBigDecimal("lockqty2nd"));
			// A row counts as negative if any one of the three available quantities is below zero,
			// even when the other two are positive.
			final boolean isNegative = avbQty.compareTo(BigDecimal.ZERO)<0
					|| avbBaseQty.compareTo(BigDecimal.ZERO)<0
					|| avbQty2nd.compareTo(BigDecimal.ZERO)<0;
			if(!isNegative){continue;}
			seq++;
			final MidwayOpenLotBillCheckModel model = new MidwayOpenLotBillCheckModel();
			model.setSeq(String.valueOf(seq));
			// The bill id field holds the balance record's id.
			model.setBillId(record.getLong("id"));
			model.setBizOrgId(record.getLong("org"));
			model.setMaterialId(record.getLong("material"));
			model.setWarehouseId(record.getLong("warehouse"));
			model.setLocationId(record.getLong("location"));
			model.setBaseUnitId(record.getLong("baseunit"));
			model.setUnitId(record.getLong("unit"));
			// The model carries available quantities, not the raw stored quantities.
			model.setQty(avbQty);
			model.setBaseQty(avbBaseQty);
			model.setUnit2ndId(record.getLong("unit2nd"));
			model.setQty2nd(avbQty2nd);
			model.setCheckType("negativecheck");
			checkModels.add(model);
		}
	}

	/** 根据物料库存信息管控策略查询当前物料的实时库存. */
	private void billCheckForLot(DynamicObjectCollection materialEntry, List<MidwayOpenLotBillCheckModel> checkModels){
		final Set<Long> materialInfoIds = new HashSet<>(materialEntry.size());
		for(DynamicObject row:materialEntry){
			final DynamicObject materialInfo = row.getDynamicObject("materialinfo");
			if(materialInfo!=null){
				materialInfoIds.add(materialInfo.getLong("id"));
			}
		}
		if(materialInfoIds.isEmpty()){return;}
		// The loaded map is keyed by primary key, and only its values are used below.
		final Map<Object, DynamicObject> matInvInfoMap = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo",
				new QFilter[]{new QFilter("id", "in", materialInfoIds)});
		final DynamicObject[] matInvInfos = matInvInfoMap.values().toArray(new DynamicObject[0]);
		if(matInvInfos==null||matInvInfos.length==0){return;}
		// 缓存: 物料库存信息id -> 物料、管控策略、授权组织
		final Map<Long, MatInvInfoScope> scopeMap = new HashMap<>(matInvInfos.length);
		final Set<Long> allMasterIds = new HashSet<>(matInvInfos.length);
		for(DynamicObject matInvInfo:matInvInfos){
			final long matInfoId = matInvInfo.getLong("id");
			final String ctrlstrategy = matInvInfo.getString("ctrlstrategy");
			final DynamicObject createOrgObj = matInvInfo.getDynamicObject("createorg");
			// An info record without a create org, or with master id 0, gets no scope and so
			// matches no balance row.
			if(createOrgObj!=null){
				final long createOrgId = createOrgObj.getLong("id");
				final Long masterId = matInvInfo.getLong("masterid_id");
				if(masterId!=0){
					allMasterIds.add(masterId);
					MatInvInfoScope scope = new MatInvInfoScope();
					scope.matInfoId = matInfoId;
					scope.masterId = masterId;
					scope.ctrlstrategy = ctrlstrategy;
					scope.createOrgId = createOrgId;
					// The strategy decides orgScope: "5" and unrecognised values give null (any
					// org), "7" the create org only, "6" the create org plus its subordinates, and
					// "1" or "2" the create org plus its assigned orgs.
					if("5".equals(ctrlstrategy)){
						scope.orgScope = null;
					}else if("7".equals(ctrlstrategy)){
						scope.orgScope = new HashSet<>();
						scope.orgScope.add(createOrgId);
					}else if("6".equals(ctrlstrategy)){
						final Set<Long> authOrgs = getSubordinateOrgs(createOrgId);
						// The create org is added after the lookup, so it stays in scope even when
						// the helper returns an empty set.
						authOrgs.add(createOrgId);
						scope.orgScope = authOrgs;
					}else if("2".equals(ctrlstrategy) || "1".equals(ctrlstrategy)){
						final Set<Long> authOrgs = getAssignedOrgs(matInfoId, createOrgId);
						authOrgs.add(createOrgId);
						scope.orgScope = authOrgs;
					}else{
						// 其他管控策略：视为全局生效
						scope.orgScope = null;
					}
					// Keyed by info id, so several infos may share one master id and each keeps
					// its own scope.
					scopeMap.put(matInfoId, scope);
				}
			}
		}
		if(allMasterIds.isEmpty()){return;}

		// Balances are queried for every master id that received a scope.
		final QFilter materialFilter = new QFilter("material", "in",allMasterIds);
		final String selectFields = "id,material,org,warehouse,location,unit,baseunit,unit2nd," +
				"qty,lockqty,baseqty,lockbaseqty,qty2nd,lockqty2nd";
		final DynamicObjectCollection balRecords = QueryServiceHelper.query("im_inv_realbalance",
				selectFields, new QFilter[]{materialFilter});
		if(CollectionUtils.isEmpty(balRecords)){return;}
		int seq  = 0;
		for (DynamicObject record : balRecords) {
			final long recordMatId = record.getLong("material");
			final long recordOrgId = record.getLong("org");
			final BigDecimal avbQty = record.getBigDecimal("qty").subtract(record.getBigDecimal("lockqty"));
			final BigDecimal avbBaseQty = record.getBigDecimal("baseqty").subtract(record.getBigDecimal("lockbaseqty"));
			final BigDecimal avbQty2nd = record.getBigDecimal("qty2nd").subtract(record.getBigDecimal("lockqty2nd"));
			final boolean isNegative = avbQty.compareTo(BigDecimal.ZERO)<0
									|| avbBaseQty.compareTo(BigDecimal.ZERO)<0
									|| avbQty2nd.compareTo(BigDecimal.ZERO)<0;
			if(!isNegative){continue;}
			// Each negative row is checked against every scope with the same master id, and each
			// match adds its own model. For example, two infos for one master, one scoped to org A
			// and one null, produce two models for a row in org A.
			for(MatInvInfoScope scope:scopeMap.values()){
				if(scope.masterId != recordMatId){continue;}
				boolean orgMatched = false;
				if(scope.orgScope ==null){
					orgMatched = true;
				}else if(scope.orgScope.contains(recordOrgId)){
					orgMatched = true;
				}
				if(orgMatched){
					seq++;
					final MidwayOpenLotBillCheckModel model = new MidwayOpenLotBillCheckModel();
					model.setSeq(String.valueOf(seq));
					model.setBillId(record.getLong("id"));
					model.setBizOrgId(record.getLong("org"));
					// The scope's master id equals the row's material id here, because of the
					// check at the top of the loop.
					model.setMaterialId(scope.masterId);
					model.setWarehouseId(record.getLong("warehouse"));
					model.setLocationId(record.getLong("location"));
					model.setBaseUnitId(record.getLong("baseunit"));
					model.setBaseQty(avbBaseQty);
					model.setUnitId(record.getLong("unit"));
					model.setQty(avbQty);
					model.setUnit2ndId(record.getLong("unit2nd"));
					model.setQty2nd(avbQty2nd);
					model.setCheckType("negativecheck");
					checkModels.add(model);
				}
			}

		}
	}

	/** 查询管控视图下的所有下级组织. */
	private Set<Long> getSubordinateOrgs(long createOrgId){
		// Subordinates are resolved in the control view configured for material inventory info.
		final DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview("bd_materialinventoryinfo");
		if (ctrlView == null) {
			logger.warn("未找到物料库存信息管控视图配置，跳过下级组织查询");
			// Without that view the result is empty, so the caller's scope holds only the create
			// org.
			return new HashSet<>();
		}
		final Long viewId = (Long) ctrlView.getPkValue();
		final List<Long> orgList = new ArrayList<>(1);
		orgList.add(createOrgId);
		final List<Long> subordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, orgList, true);
		// The list is copied into a HashSet so the caller can add the create org to it.
		return new HashSet<>(subordinateOrgs);
	}

	/** 查询物料库存信息下分配的组织列表*/
	private Set<Long> getAssignedOrgs(long matInfoId, long createOrgId){
		final Set<Long> authOrgs = new HashSet<>(8);
		final List<Long> dataIds = new ArrayList<>(1);
		dataIds.add(matInfoId);
		AssignQueryResponse response = BaseDataServiceHelper.assignQueryByData(dataIds, "bd_materialinventoryinfo",
				createOrgId, "bd");
		// A failed assignment query yields an empty set and raises no error, which shrinks the
		// scope to the create org.
		if(response.isSuccess()){
			@SuppressWarnings("unchecked")
			final Map<Long, List<Long>> responseMap =  response.getData();
			// The response data maps each queried info id to the org ids it is assigned to.
			final List<Long> useOrgIdList = responseMap.get(matInfoId);
			if(CollectionUtils.isNotEmpty(useOrgIdList)){
				authOrgs.addAll(useOrgIdList);
			}
		}
		return authOrgs;
	}

	/** 内部类, 用于记录物料库存信息基本信息*/
	private static class MatInvInfoScope{
		long matInfoId;
		/**
		 * Matched against each balance row's material id in the lot path.
		 */
		long masterId;
		String ctrlstrategy;
		long createOrgId;
		/**  orgScope为null表示全局生效. */
		Set<Long> orgScope;
	}
}
