/*
 * Lists audited inbound bills that still have unverified quantity on an entry whose material
 * matches the first data entity's material entries, adding one check model per result row. The
 * isAuxpty flag picks both where the ids come from (the entry's material or its materialinfo) and
 * which bill entry field they are matched against. One ORM input is built for each of im_purinbill
 * and im_ospurinbill, the inputs are read through Algo as a single DataSet, and models are
 * numbered from 1 in row order across both.
 */
package kd.scmc.im.validator.midwaylot;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.scmc.im.entity.MidwayOpenLotBillCheckModel;

/**
 * 未核销入库单校验
 * <ul>
 *     <li>近3个月，物料下，存在已审核且未核销数量大于0的入库单，则认为其有未核销入库记录</li>
 * </ul>
 *
 */
public class NotVerifyBillCheckValidator extends AbstractBillCheckValidator {

	private static final Log logger = LogFactory.getLog(NotVerifyBillCheckValidator.class);

	private final boolean isAuxpty;

	public NotVerifyBillCheckValidator() {
		this(false);
	}
	public NotVerifyBillCheckValidator(boolean isAuxpty) {
		// The parent receives the key "unverifybill", and the same string is written as the check
		// type on every model.
		super("unverifybill");
		this.isAuxpty = isAuxpty;
	}

	@Override
	protected void billCheck(List<MidwayOpenLotBillCheckModel> checkModels) {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// Only the first data entity is read.
		if(dataEntities == null||dataEntities.length==0){return;}
		DynamicObject formData = dataEntities[0].getDataEntity();
		DynamicObjectCollection materialEntry = formData.getDynamicObjectCollection("materialentryentity");
		if(CollectionUtils.isEmpty(materialEntry)){return;}
		final Set<Long> materialIds = new HashSet<>(materialEntry.size());
		for(DynamicObject row:materialEntry){
			if (isAuxpty) {
				DynamicObject material = row.getDynamicObject("material");
				if (material != null) {
					materialIds.add(material.getLong("id"));
				}
			} else {
				DynamicObject materialInfo = row.getDynamicObject("materialinfo");
				if (materialInfo != null) {
					materialIds.add(materialInfo.getLong("id"));
				}
			}
		}
		if(materialIds.isEmpty()){return;}
        // In auxpty mode the ids are compared with the master id of the bill entry's material;
        // otherwise they are compared with the entry material directly.
        final String materialField = isAuxpty ? "billentry.material.masterid" : "billentry.material";

		// The cutoff is midnight, in the default time zone, at the start of the local day three
		// months back; a day past the target month's end clamps to that month's last day.
		final Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MONTH,-3);
		calendar.set(Calendar.HOUR_OF_DAY,0);
		calendar.set(Calendar.MINUTE,0);
		calendar.set(Calendar.SECOND,0);
		calendar.set(Calendar.MILLISECOND,0);
		final Date threeMonthsAgo = calendar.getTime();

		final List<OrmInput> inputs  = new ArrayList<>(2);
		for(String entityId : new String[]{"im_purinbill", "im_ospurinbill"}){
			// Only bills whose status is "C" are selected.
			final QFilter filter = new QFilter("billstatus","=","C");
			filter.and(materialField,"in",materialIds);
			filter.and("billentry.unverifyqty",">", BigDecimal.ZERO);
			// The date limit applies only when the entity defines bookdate; otherwise bills of any
			// age match.
			if(MetadataServiceHelper.getDataEntityType(entityId).findProperty("bookdate")!=null){
				filter.and("bookdate",">=", threeMonthsAgo);
			}
            final String orgSelect = "org.id as orgid, ";
            final String materialSelect = materialField + " as materialid";
			String selectFields = "id, billno, billstatus, " +
                    "billtype.id as billtypeid, " +
					"biztype.id as biztypeid, " +
                    orgSelect + materialSelect + ", '" + entityId + "' as billentity";
			// The input name includes the entity id, which keeps the two inputs apart.
			final OrmInput input = new OrmInput(NotVerifyBillCheckValidator.class.getName()+"."+entityId,
					entityId, selectFields, filter.toArray());
			inputs.add(input);
		}
		int seq  = 0;
		// Try-with-resources closes the DataSet even if building a model throws.
		try(final DataSet ds= Algo.create(NotVerifyBillCheckValidator.class.getName())
				.createDataSet(inputs.toArray(new OrmInput[0]))) {
			for(Row row:ds){
				// seq keeps counting across rows of both entities rather than restarting per
				// entity.
				seq++;
				final MidwayOpenLotBillCheckModel model = new MidwayOpenLotBillCheckModel();
				model.setSeq(String.valueOf(seq));
				model.setBillId(row.getLong("id"));
				model.setBillNo(row.getString("billno"));
				model.setBillStatus(row.getString("billstatus"));
				model.setBillTypeId(row.getLong("billtypeid"));
				model.setBizTypeId(row.getLong("biztypeid"));
				model.setBizOrgId(row.getLong("orgid"));
				model.setMaterialId(row.getLong("materialid"));
				model.setBillEntity(row.getString("billentity"));
				model.setCheckType("unverifybill");
				checkModels.add(model);
			}
		}

	}
}
