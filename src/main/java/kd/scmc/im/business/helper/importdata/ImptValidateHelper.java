/*
 * Provides single checks for imported inventory bill rows. Each check returns a ValidateResult:
 * false with a localized message on failure, or true with an empty message on success. The checks
 * cover quantities, auxiliary property values against the material's configured properties,
 * produce and expiry dates, comment length and department ownership. Each check stops at the first
 * failure it finds.
 */
package kd.scmc.im.business.helper.importdata;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.scmc.im.business.pojo.ValidateResult;

/**
 * 导入数据校验
 */
public class ImptValidateHelper {

    /**
     * This is the resource project used to load every localized message in this class.
     */
    private static final String SCMC = "scmc-im-business";

    private static final int COMMENT_MAX_LENGTH = 255;

    /**
     * 数量与辅助数量不能同时为0
     */
    public static ValidateResult checkQty(BigDecimal qty, BigDecimal qtyUnit2nd) {
        // compareTo ignores scale, so 0 and 0.00 both count as zero. One non-zero quantity is
        // enough to pass.
        if (qty.compareTo(BigDecimal.ZERO) == 0 && qtyUnit2nd.compareTo(BigDecimal.ZERO) == 0) {
            return new ValidateResult(false,
                    ResManager.loadKDString("数量和辅助数量不能同时为0。", "ImptValidateHelper_0", SCMC));
        }
        return valid();
    }

    /**
     * 物料是否启用辅助属性，物料为空时为否
     */
    public static boolean isEnableAuxpty(DynamicObject materialInfo) {
        if (materialInfo == null) {
            return false;
        }
        // The auxiliary property switch is read from the material master, not from the passed
        // inventory info.
        DynamicObject material = materialInfo.getDynamicObject("masterid");
        return material != null && material.getBoolean("isuseauxpty");
    }

    /**
     * 分录的辅助属性值只能是物料的辅助属性，物料必录的辅助属性须有值；未录辅助属性时不校验
     *
     * @param materialToAuxptys 物料主数据id -> 辅助属性字段 -> 是否必录
     */
    @SuppressWarnings("unchecked")
    public static ValidateResult checkAuxpty(DynamicObject entry, DynamicObject materialInfo,
            Map<String, Object> materialToAuxptys) {
        DynamicObject auxpty = entry.getDynamicObject("auxpty");
        if (!isEnableAuxpty(materialInfo) || auxpty == null) {
            return valid();
        }
        DynamicObject material = materialInfo.getDynamicObject("masterid");
        // The auxiliary property value is a JSON object that maps each flex field to its entered
        // value.
        Map<String, Object> values = SerializationUtils.fromJsonString(auxpty.getString("value"), Map.class);
        // The lookup uses the master id string, which matches the keys built by
        // ImptDataSourceHelper.getMaterialToAuxptys. A material that is absent counts as having no
        // properties, so any entered value then fails the next loop.
        Map<String, Boolean> auxptys = (Map<String, Boolean>) materialToAuxptys.get(material.getString("id"));
        if (auxptys == null) {
            auxptys = Collections.emptyMap();
        }
        // Example: with f1 required and f2 optional, a value containing f3 fails here. A value
        // with only f2 passes here, then fails below because f1 is blank.
        for (String flexField : values.keySet()) {
            if (!auxptys.containsKey(flexField)) {
                return new ValidateResult(false, String.format(ResManager.loadKDString("物料“%1$s”没有辅助属性“%2$s”。",
                        "ImptValidateHelper_1", SCMC), material.getString("number"), flexField));
            }
        }
        for (Map.Entry<String, Boolean> aux : auxptys.entrySet()) {
            Object value = values.get(aux.getKey());
            if (aux.getValue() && (value == null || StringUtils.isBlank(value.toString()))) {
                return new ValidateResult(false, String.format(ResManager.loadKDString("物料“%1$s”的辅助属性“%2$s”必须录入。",
                        "ImptValidateHelper_2", SCMC), material.getString("number"), aux.getKey()));
            }
        }
        return valid();
    }

    /**
     * 生产日期不能大于到期日期，通过时提示为空
     */
    public static ValidateResult checkProduceDateAndExpiryDate(DynamicObject entry) {
        Date produceDate = entry.getDate("producedate");
        Date expiryDate = entry.getDate("expirydate");
        // The comparison is strict, so equal dates pass, and a missing date skips the check.
        if (produceDate != null && expiryDate != null && produceDate.after(expiryDate)) {
            return new ValidateResult(false,
                    ResManager.loadKDString("生产日期不能大于到期日期。", "ImptValidateHelper_3", SCMC));
        }
        return valid();
    }

    /**
     * 备注各语言的内容不能超过255个字符
     */
    public static ValidateResult checkComment(Map<String, String> commentData) {
        for (String comment : commentData.values()) {
            // A length of exactly 255 passes and 256 fails. Null language values are skipped.
            if (comment != null && comment.length() > COMMENT_MAX_LENGTH) {
                return new ValidateResult(false, ResManager.loadKDString("备注不能超过{0}个字符。",
                        "ImptValidateHelper_4", SCMC, COMMENT_MAX_LENGTH));
            }
        }
        return valid();
    }

    /**
     * 部门须属于组织
     *
     * @param deptIds 组织下的部门id
     */
    public static ValidateResult checkbizDept(List<Long> deptIds, DynamicObject org, DynamicObject dept) {
        if (dept == null) {
            return valid();
        }
        // A null department list rejects any department.
        if (deptIds == null || !deptIds.contains((Long) dept.getPkValue())) {
            return new ValidateResult(false, String.format(ResManager.loadKDString("部门“%1$s”不属于组织“%2$s”。",
                    "ImptValidateHelper_5", SCMC), dept.getString("name"), org.getString("name")));
        }
        return valid();
    }

    private static ValidateResult valid() {
        return new ValidateResult(true, "");
    }
}
