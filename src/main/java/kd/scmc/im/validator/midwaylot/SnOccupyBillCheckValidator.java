/*
 * Finds the bills that currently hold serial numbers of the materials in the first data entity's
 * material entries, and adds one check result per bill to the caller's list. billCheck first
 * narrows the serial numbers to those with status A, C or E. With isAuxpty true it filters by
 * material alone. Otherwise it filters by master material and an organization scope that
 * buildOrgScopeMap derives from each material inventory record's control strategy, using the
 * subordinate and assignment lookups. One SQL query then follows each serial number to its latest
 * movement-track link and reads the bill on that track. Every early exit leaves the list
 * unchanged.
 */
package kd.scmc.im.validator.midwaylot;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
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
 * 检查SN被占用校验器
 * <p>
 * 查询所有状态为 A、C、E 的SN（序列号）：
 * </p>
 * <ul>
 * <li>{@link #isAuxpty} = false（批号场景）：取方案中物料信息号对应主物料的SN，且SN当前库存组织在物料信息号的组织范围内</li>
 * <li>{@link #isAuxpty} = true（辅助属性场景）：取方案中所有物料对应的SN</li>
 * </ul>
 * <p>
 * 对于每个SN，通过 bd_snmainfile 和 bd_snmovetrack_rel 得到最新轨迹单据ID，再通过轨迹单查得对应单据ID。
 * 即：查得所有已占用该方案中SN的单据。
 * </p>
 */
public class SnOccupyBillCheckValidator extends AbstractBillCheckValidator {

	private static final Log logger = LogFactory.getLog(SnOccupyBillCheckValidator.class);

	private static final String ENTITY_SN_MAINFILE = "bd_snmainfile";

	/**
	 * Serial number statuses kept by both selection paths; serial numbers in any other status are
	 * never checked for occupying bills.
	 */
	private static final Object[] TARGET_SN_STATUSES = { "A", "C", "E" };

	/**
	 * Fixed per instance: true reads the entry's material field and filters serial numbers by
	 * material only, while false reads materialinfo and applies the organization scope.
	 */
	private final boolean isAuxpty;

	/**
	 * Defaults to the lot path, with isAuxpty false.
	 */
	public SnOccupyBillCheckValidator() {
		this(false);
	}

	public SnOccupyBillCheckValidator(boolean isAuxpty) {
		// Same key that setCheckType writes into each result below.
		super("billsnoccupy");
		this.isAuxpty = isAuxpty;
	}

	@Override
	protected void billCheck(List<MidwayOpenLotBillCheckModel> checkModels) {
		// Only the first data entity is read, and its material entries define the whole check.
		ExtendedDataEntity[] dataEntities = getDataEntities();
		if (dataEntities == null || dataEntities.length == 0) {
			return;
		}

		DynamicObject formData = dataEntities[0].getDataEntity();
		DynamicObjectCollection materialEntry = formData.getDynamicObjectCollection("materialentryentity");
		if (CollectionUtils.isEmpty(materialEntry)) {
			return;
		}

		// 获取合格的SN ID集合
		// 批号场景：物料+状态+组织范围过滤
		// 辅助属性场景：物料+状态过滤
		Set<Long> qualifiedSnIds;
		if (isAuxpty) {
			qualifiedSnIds = getQualifiedSnIdsForAuxpty(materialEntry);
		} else {
			qualifiedSnIds = getQualifiedSnIdsForLot(materialEntry);
		}

		// Either path returns null when a stage finds nothing; null and empty both end the check
		// without results.
		if (qualifiedSnIds == null || qualifiedSnIds.isEmpty()) {
			return;
		}

		// 查询 bd_snmovetrack_rel 和 bd_snmovetrack 表获取最新轨迹对应的单据
		SqlBuilder builder = new SqlBuilder();
		// The subquery picks the highest link fid per serial number as its latest track, so each
		// serial number contributes one row joined to the bill on that track; appendIn adds the
		// collected ids as an IN clause.
		builder.append("select t.fbillid as billid, t.fbillno as billno,", new Object[0])
				.append(" t.fbillstatus as billstatus, t.fbllentityid as billentity,", new Object[0])
				.append(" t.fbiztypeid as biztypeid, m.fcurinvorg as orgid, m.fid as snid, m.fmaterialid as materialid",
						new Object[0])
				.append(" from t_bd_snmainfile m", new Object[0])
				.append(" join t_bd_snmovetrack_rel r on r.fsnmainfileid = m.fid", new Object[0])
				.append(" and r.fid = (select max(r2.fid) from t_bd_snmovetrack_rel r2 where r2.fsnmainfileid = m.fid)",
						new Object[0])
				.append(" join t_bd_snmovetrack t on t.fid = r.ftrackid", new Object[0])
				.appendIn(" where m.fid ", qualifiedSnIds.toArray());

		// Rows are keyed by bill id, so a bill holding several serial numbers yields one entry,
		// filled from the first row read for it; for example, serial numbers 10 and 11 both
		// tracked to bill 500 give a single BillInfo with the material and organization of
		// whichever row came first.
		Map<Long, BillInfo> trackBillMap = DB.query(DBRoute.basedata, builder,
				new ResultSetHandler<Map<Long, BillInfo>>() {

					@Override
					public Map<Long, BillInfo> handle(ResultSet rs) throws Exception {
						Map<Long, BillInfo> map = new HashMap<>(32);
						while (rs.next()) {
							long billId = rs.getLong("billid");
							// A bill id of zero or less marks a track row without a bill, and such
							// rows are dropped.
							if (billId <= 0 || map.containsKey(billId)) {
								continue;
							}
							BillInfo info = new BillInfo();
							info.billId = billId;
							info.billEntity = rs.getString("billentity");
							info.billNo = rs.getString("billno");
							info.billStatus = rs.getString("billstatus");
							info.bizTypeId = rs.getLong("biztypeid");
							// orgid is the serial number's current inventory organization, read
							// from the SN record, not from the bill.
							info.orgId = rs.getLong("orgid");
							info.snId = rs.getLong("snid");
							info.materialId = rs.getLong("materialid");
							map.put(billId, info);
						}
						return map;
					}

				});

		if (trackBillMap == null || trackBillMap.isEmpty()) {
			return;
		}

		// 构建检查结果
		int seq = 0;
		// Sequence numbers start at 1 and follow HashMap iteration order, not bill id order.
		for (BillInfo info : trackBillMap.values()) {
			seq++;
			MidwayOpenLotBillCheckModel model = new MidwayOpenLotBillCheckModel();
			model.setSeq(String.valueOf(seq));
			model.setBillId(info.billId);
			model.setBillNo(info.billNo);
			model.setBillStatus(info.billStatus);
			model.setBillEntity(info.billEntity);
			model.setBizTypeId(info.bizTypeId);
			model.setBizOrgId(info.orgId);
			model.setMaterialId(info.materialId);
			model.setCheckType("billsnoccupy");
			checkModels.add(model);
		}
	}

	/**
	 * 按批号场景获取合格的SN ID集合
	 * <p>取关联物料信息号的主物料，过滤：主物料+状态(A,C,E)+当前库存组织在组织范围内</p>
	 *
	 * @param materialEntry 物料分录集合
	 * @return 合格的SN ID集合，如果无法获取则返回null
	 */
	private Set<Long> getQualifiedSnIdsForLot(DynamicObjectCollection materialEntry) {
		// 收集所有关联物料信息号
		Set<Long> materialInfoIds = new HashSet<>(materialEntry.size());
		for (DynamicObject row : materialEntry) {
			DynamicObject materialInfo = row.getDynamicObject("materialinfo");
			if (materialInfo != null) {
				materialInfoIds.add(materialInfo.getLong("id"));
			}
		}

		if (materialInfoIds.isEmpty()) {
			return null;
		}

		// 加载物料信息号，取主物料ID
		Map<Object, DynamicObject> matInvInfoMap = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo",
				new QFilter[] { new QFilter("id", "in", materialInfoIds) });

		// Only the loaded records are used; requested ids that load nothing simply drop out.
		DynamicObject[] matInvInfos = matInvInfoMap.values().toArray(new DynamicObject[0]);
		if (matInvInfos == null || matInvInfos.length == 0) {
			return null;
		}

		// 构建物料→组织范围映射
		Map<Long, Set<Long>> masterIdToOrgScope = buildOrgScopeMap(matInvInfos);
		// Empty when every loaded record lacked a creating organization or a master id.
		if (masterIdToOrgScope.isEmpty()) {
			return null;
		}

		// 查询 bd_snmainfile 获取所有物料的SN
		Set<Long> allMasterIds = masterIdToOrgScope.keySet();
		// The SN query filters only by master material and status; the organization scope differs
		// per material, so it is applied in memory below.
		QFilter materialFilter = new QFilter("material", "in", allMasterIds);
		QFilter statusFilter = new QFilter("snstatus", "in", TARGET_SN_STATUSES);
		// curinvorg is read for the in-memory scope test.
		DynamicObjectCollection snRecords = QueryServiceHelper.query(ENTITY_SN_MAINFILE, "id,material,curinvorg",
				new QFilter[] { materialFilter, statusFilter });
		if (CollectionUtils.isEmpty(snRecords)) {
			return null;
		}

		// 过滤：组织在组织范围内
		Set<Long> qualifiedSnIds = new LinkedHashSet<>(snRecords.size());
		for (DynamicObject snRecord : snRecords) {
			long materialId = snRecord.getLong("material");
			long curInvOrg = snRecord.getLong("curinvorg");
			long snId = snRecord.getLong("id");

			// 如果物料不在映射中，则跳过
			Set<Long> orgScope = masterIdToOrgScope.get(materialId);
			// containsKey is used instead of a null test because a null value here means no
			// organization limit.
			if (!masterIdToOrgScope.containsKey(materialId)) {
				continue;
			}
			// orgScope为null表示全局（不限制组织），或者非null时组织在范围内
			boolean orgMatched = orgScope == null || orgScope.contains(curInvOrg);
			// For example, a material scoped to organizations {100, 200} keeps a serial number in
			// organization 200 and drops one in 300, while a material mapped to null keeps both.
			if (orgMatched) {
				qualifiedSnIds.add(snId);
			}
		}

		// Query order is kept; the set may be empty, which billCheck treats like null.
		return qualifiedSnIds;
	}

	/**
	 * 按辅助属性场景获取合格的SN ID集合
	 * <p>过滤：物料在方案中+状态(A,C,E)</p>
	 *
	 * @param materialEntry 物料分录集合
	 * @return 合格的SN ID集合，如果无物料则返回null
	 */
	private Set<Long> getQualifiedSnIdsForAuxpty(DynamicObjectCollection materialEntry) {
		// 收集所有关联物料
		Set<Long> masterIds = new HashSet<>(materialEntry.size());
		// Collects master material ids directly from the entries; rows without a material are
		// skipped.
		for (DynamicObject row : materialEntry) {
			DynamicObject material = row.getDynamicObject("material");
			if (material != null) {
				masterIds.add(material.getLong("id"));
			}
		}

		if (masterIds.isEmpty()) {
			return null;
		}

		// 查询 bd_snmainfile 获取所有物料的SN（过滤状态）
		QFilter materialFilter = new QFilter("material", "in", masterIds);
		QFilter statusFilter = new QFilter("snstatus", "in", TARGET_SN_STATUSES);
		// Only ids are read because no organization scope applies on this path.
		DynamicObjectCollection snRecords = QueryServiceHelper.query(ENTITY_SN_MAINFILE, "id",
				new QFilter[] { materialFilter, statusFilter });
		if (CollectionUtils.isEmpty(snRecords)) {
			return null;
		}

		Set<Long> ids = new LinkedHashSet<>(snRecords.size());
		for (DynamicObject snRecord : snRecords) {
			ids.add(snRecord.getLong("id"));
		}
		return ids;
	}

	/**
	 * 单据信息内部类
	 */
	private static class BillInfo {
		/**
		 * Filled once per bill by the result-set handler, then copied into a check model.
		 */
		long billId;
		String billEntity;
		String billNo;
		String billStatus;
		long billTypeId;
		long bizTypeId;
		long orgId;
		long snId;
		long materialId;
	}

	/**
	 * 构建物料→组织范围映射
	 */
	private Map<Long, Set<Long>> buildOrgScopeMap(DynamicObject[] matInvInfos) {
		// Maps master material id to the organizations allowed for its serial numbers; a null
		// value means no organization limit.
		Map<Long, Set<Long>> result = new HashMap<>(matInvInfos.length);
		for (DynamicObject matInvInfo : matInvInfos) {
			long matInfoId = matInvInfo.getLong("id");
			String ctrlstrategy = matInvInfo.getString("ctrlstrategy");
			DynamicObject createOrgObj = matInvInfo.getDynamicObject("createorg");
			// Records without a creating organization or a master id add nothing to the map.
			if (createOrgObj == null) {
				continue;
			}
			long createOrgId = createOrgObj.getLong("id");
			Long masterId = matInvInfo.getLong("masterid_id");
			if (masterId == null || masterId == 0L) {
				continue;
			}
			// 如果该masterId已经设为null(全局)，不再处理
			if (result.containsKey(masterId) && result.get(masterId) == null) {
				continue;
			}
			// Several records can share one master id: the set branches union their organizations,
			// and any branch that writes null makes the material unlimited from then on; for
			// example, strategy 7 records created by organizations 100 and 200 give {100, 200},
			// and a later strategy 5 record turns that into null.
			if ("5".equals(ctrlstrategy)) {
				// 设为null表示全局
				result.put(masterId, null);
			} else if ("7".equals(ctrlstrategy)) {
				// 仅创建组织
				mergeOrg(result, masterId, createOrgId);
			} else if ("6".equals(ctrlstrategy)) {
				// 下级组织（含自身）
				Set<Long> subordinateOrgs = getSubordinateOrgs(createOrgId);
				// The creating organization is added explicitly, so the scope still holds it when
				// the lookup returns an empty set.
				subordinateOrgs.add(createOrgId);
				mergeOrgs(result, masterId, subordinateOrgs);
			} else if ("2".equals(ctrlstrategy) || "1".equals(ctrlstrategy)) {
				// 分配的使用组织 + 创建组织
				Set<Long> assignedOrgs = getAssignedOrgs(matInfoId, createOrgId);
				// If the assignment query fails or returns nothing, the scope is just the creating
				// organization.
				assignedOrgs.add(createOrgId);
				mergeOrgs(result, masterId, assignedOrgs);
			} else {
				// 默认：全局
				result.put(masterId, null);
			}
		}
		return result;
	}

	/**
	 * 添加单个组织到映射
	 */
	private void mergeOrg(Map<Long, Set<Long>> map, long masterId, long orgId) {
		// computeIfAbsent creates the set on first use; buildOrgScopeMap skips keys already mapped
		// to null before calling here.
		map.computeIfAbsent(masterId, k -> new HashSet<>()).add(orgId);
	}

	/**
	 * 添加组织集合到映射
	 */
	private void mergeOrgs(Map<Long, Set<Long>> map, long masterId, Set<Long> orgIds) {
		map.computeIfAbsent(masterId, k -> new HashSet<>()).addAll(orgIds);
	}

	/**
	 * 获取下级组织
	 */
	private Set<Long> getSubordinateOrgs(long createOrgId) {
		// The hierarchy view comes from the control view configured for bd_materialinventoryinfo;
		// without one an empty set is returned, and the caller's scope becomes only the creating
		// organization.
		DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview("bd_materialinventoryinfo");
		if (ctrlView == null) {
			logger.warn("未找到物料库存信息管控视图配置，跳过下级组织查询");
			return new HashSet<>();
		}
		Long viewId = (Long) ctrlView.getPkValue();
		List<Long> orgList = new ArrayList<>(1);
		orgList.add(createOrgId);
		List<Long> subordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, orgList, true);
		// Copied into a HashSet so the caller can add the creating organization to it.
		return new HashSet<Long>(subordinateOrgs);
	}

	/**
	 * 获取分配的使用组织
	 */
	private Set<Long> getAssignedOrgs(long matInfoId, long createOrgId) {
		Set<Long> authOrgs = new HashSet<>(8);
		List<Long> dataIds = new ArrayList<>(1);
		dataIds.add(matInfoId);

		// Queries the use organizations assigned to this single record under its creating
		// organization; the response map is keyed by record id.
		AssignQueryResponse response = BaseDataServiceHelper.assignQueryByData(dataIds,
				"bd_materialinventoryinfo", createOrgId, "bd");
		// A failed response, or no entry for the id, leaves the set empty instead of throwing.
		if (response.isSuccess()) {
			Map<Long, List<Long>> responseMap = response.getData();
			List<Long> useOrgIdList = responseMap.get(matInfoId);
			if (CollectionUtils.isNotEmpty(useOrgIdList)) {
				authOrgs.addAll(useOrgIdList);
			}
		}
		return authOrgs;
	}

}
