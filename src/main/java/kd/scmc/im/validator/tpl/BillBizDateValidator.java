/*
 * Checks each bill's business date against the current time, measured in whole days in the
 * organisation's time zone, and raises a fatal error when the date lies further in the past or
 * future than the per-organisation allowance. Allowances are read from application parameters and
 * cached per organisation for one validate() call; the time zone comes from the organisation's own
 * timezone field or, failing that, the system zone.
 */
package kd.scmc.im.validator.tpl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.inte.api.IInteService;
import kd.bos.service.ServiceFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.AppParameterHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.helper.DaysCalcHelper;
import kd.scmc.im.utils.IMStringUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 单据业务日期校验器
 */
@SdkDeprecated
public class BillBizDateValidator extends AbstractValidator {

	private IInteService service;

	public BillBizDateValidator() {
		this.service = ServiceFactory.getService(IInteService.class);
	}

	@Override
	public void validate() {

		try (TraceSpan span = Tracer.create("BillBizDateValidator", "validate")) {

			// Only entity types that declare "isinitbill" are read for it, so other bill types
			// never skip on that flag.
			boolean includeInitBizBill = MetaDataHelper
					.isExistField(EntityMetadataCache.getDataEntityType(this.getEntityKey()), "isinitbill");
			// Keys carry the parameter name plus org id; a stored null reads back as a miss, so an
			// unset parameter is fetched again for each bill of that org.
			Map<String, Object> orgIdToAfterDays = new HashMap<>();
			Map<String, Object> orgIdToBeforeDays = new HashMap<>();
			for (ExtendedDataEntity dataEntity : this.dataEntities) {
				DynamicObject org = dataEntity.getDataEntity().getDynamicObject("org");
				if (org == null) {
					// 没有填写业务组织，则不校验
					continue;
				}
				if (includeInitBizBill && dataEntity.getDataEntity().getBoolean("isinitbill")) {
					// 属于初始化的单据，则不校验
					continue;
				}
				Date bizTime = dataEntity.getDataEntity().getDate("biztime");
				if (bizTime == null) {
					continue;
				}
				LocaleString bizTimeName = dataEntity.getDataEntity().getDynamicObjectType().getProperty("biztime")
						.getDisplayName();
				Date currentDate = new Date();

				TimeZone orgZone = getOrgZone(org);
				if (orgZone == null) {
					this.addMessage(dataEntity,
							String.format(
									ResManager.loadKDString("获取“组织时区”和“系统时区”有误，请联系管理员。",
											"BillBizDateValidator_0", "scmc-im-opplugin", new Object[0]),
									bizTimeName.getLocaleValue()),
							ErrorLevel.FatalError);
					continue;
				}
				long orgId = org.getLong("id");

				int fallowDays = 0;
				int differDays = 0;
				boolean before = false;

				// A business time equal to now takes neither branch, leaving both counts at 0 so
				// no error is raised.
				if (bizTime.before(currentDate)) {
					Object afterDays = orgIdToAfterDays.get("fallowafterdays_" + orgId);
					if (afterDays == null) {
						afterDays = AppParameterHelper.getAppParameter("=9Q86DR2P+Q", "05", orgId, "fallowafterdays");
						orgIdToAfterDays.put("fallowafterdays_" + orgId, afterDays);
					}
					// An unset parameter counts as 0 days, so any past date on a different
					// calendar day fails; a non-numeric value makes parseInt throw.
					fallowDays = Integer.parseInt(afterDays == null ? "0" : afterDays.toString());
					// Days are counted in the org zone; abs() makes the argument order irrelevant.
					differDays = DaysCalcHelper.differentDays(currentDate, bizTime, orgZone.toZoneId());
					differDays = Math.abs(differDays);
				} else if (bizTime.after(currentDate)) {
					Object beforeDays = orgIdToBeforeDays.get("fallowbeforedays_" + orgId);
					if (beforeDays == null) {
						beforeDays = AppParameterHelper.getAppParameter("=9Q86DR2P+Q", "05", orgId, "fallowbeforedays");
						orgIdToBeforeDays.put("fallowbeforedays_" + orgId, beforeDays);
					}
					fallowDays = Integer.parseInt(beforeDays == null ? "0" : beforeDays.toString());
					differDays = DaysCalcHelper.differentDays(bizTime, currentDate, orgZone.toZoneId());
					differDays = Math.abs(differDays);
					before = true;
				}
				// Example: allowance 3, business time 5 days ago gives 5 > 3, so the error names
				// the after-entry limit; exactly 3 days passes.
				if (differDays > fallowDays) {
					String tip = before
							? ResManager.loadKDString("允许提前录单期限", "BillBizDateValidator_3", "scmc-im-opplugin",
									new Object[0])
							: ResManager.loadKDString("允许事后补录期限", "BillBizDateValidator_2", "scmc-im-opplugin",
									new Object[0]);
					this.addMessage(dataEntity,
							IMStringUtils.append(bizTimeName.getLocaleValue(),
									new Object[] {
											String.format(
													ResManager.loadKDString("超出%s，请到系统参数中修改相关设置。",
															"BillBizDateValidator_1", "scmc-im-opplugin", new Object[0]),
													tip) }),
							ErrorLevel.FatalError);
				}

			}
		}
	}

	/**
	 * Orgs whose type has no timezone property, or whose timezone is empty, fall back to the
	 * system zone.
	 */
	private TimeZone getOrgZone(DynamicObject org) {
		TimeZone timeZone = null;
		DynamicObject timezone = null;
		MainEntityType entityType = (MainEntityType) org.getDataEntityType();
		IDataEntityProperty property = entityType.findProperty("timezone");
		if (property != null) {
			timezone = org.getDynamicObject(property.getName());
		}
		if (timezone == null) {
			timeZone = getSysTimezone();
		} else {
			// The timezone object's "number" is used directly as the Java zone id.
			String timeArea = timezone.getString("number");
			timeZone = TimeZone.getTimeZone(timeArea);
		}
		return timeZone;
	}

	private TimeZone getSysTimezone() {
		DynamicObject sysTimezoneMeta = service.getSysTimezone();
		String timeArea = sysTimezoneMeta.getString("number");
		return TimeZone.getTimeZone(timeArea);
	}

}
