/*
 * Checks the auxiliary property "auxpty1" on each "afterentity" row nested under every "billentry"
 * row, for rows whose material has "isuseauxpty" set. A first pass collects the master material
 * ids of those rows, and loadFromCache fetches them in one call. A second pass uses that map to
 * compare the key count of the stored auxiliary value with the material's "auxptyentry" row count.
 * The second pass also clears "auxpty1" on rows whose material does not use auxiliary properties.
 * Empty and mismatched seqs are gathered per "billentry" row, and each kind is reported as one
 * error message for that row.
 */
package kd.scmc.im.validator.assembbill;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.scmc.im.utils.IMStringUtils;

public class AssembAuxptyMustInputValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.dataEntities) {
            checkAuxpty(entity);
        }
    }

    /**
     * 组装后分录物料启用辅助属性，则辅助属性必填
     *
     * @param entity
     */
    private void checkAuxpty(ExtendedDataEntity entity) {
        DynamicObject billEntity = entity.getDataEntity();
        DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
        // A bill with a null or empty "billentry" collection gets no query and no messages.
        if (col == null || col.size() == 0) {
            return;
        }
        List<Long> allMasterid = new ArrayList<>();
        for (int i = 0; i < col.size(); i++) {
            DynamicObject row = col.get(i);
            DynamicObjectCollection afterEntrys = row.getDynamicObjectCollection("afterentity");
            for (DynamicObject afterEntry : afterEntrys) {
                DynamicObject billMat = afterEntry.getDynamicObject("material1");
                if (billMat == null) {
                    continue;
                }
                // The material field can hold a "bd_material" object directly or another entity
                // whose "masterid" points to one. Both branches store the master id, so the same
                // key finds the row in the loaded map later.
                if ("bd_material".equals(billMat.getDataEntityType().getName())) {
                    if (billMat.getBoolean("isuseauxpty")) {
                        allMasterid.add((Long) billMat.getPkValue());
                    }
                } else {
                    if (billMat.getBoolean("masterid.isuseauxpty")) {
                        DynamicObject mat = billMat.getDynamicObject("masterid");
                        allMasterid.add((Long) mat.getPkValue());
                    }
                }
            }
        }
        // A material shared by several rows adds its id more than once, which only repeats values
        // in the in-filter.
        QFilter filter = new QFilter("id", "in", allMasterid);
        Map<Object, DynamicObject> res = BusinessDataServiceHelper.loadFromCache("bd_material",
                new QFilter[]{filter});

        // Both sets are rebuilt for each "billentry" row, so each message lists only that row's
        // nested seqs.
        Set<Integer> emptyAuxSeqs = null;// 辅助属性为空的行号
        Set<Integer> mismatchAuxSeqs = null;// 辅助属性维度不一致的行号
        for (int i = 0; i < col.size(); i++) {
            emptyAuxSeqs = new LinkedHashSet<>();
            mismatchAuxSeqs = new LinkedHashSet<>();
            DynamicObject row = col.get(i);
            DynamicObjectCollection afterEntrys = row.getDynamicObjectCollection("afterentity");
            for (DynamicObject afterEntry : afterEntrys) {
                DynamicObject billMat = afterEntry.getDynamicObject("material1");
                if (billMat == null) {
                    continue;
                }
                DynamicObject mat;
                if ("bd_material".equals(billMat.getDataEntityType().getName())) {
                    mat = billMat;
                    // The bill data is changed here during validation: an "auxpty1" value on a
                    // material without auxiliary properties is cleared instead of reported.
                    if (!billMat.getBoolean("isuseauxpty")) {
                        if (afterEntry.getDynamicObject("auxpty1") != null) {
                            afterEntry.set("auxpty1", null);
                        }
                        continue;
                    }
                } else {
                    mat = billMat.getDynamicObject("masterid");
                    // This is the same rule as above, applied to the master material reached
                    // through "masterid".
                    if (!mat.getBoolean("isuseauxpty")) {
                        if (afterEntry.getDynamicObject("auxpty1") != null) {
                            afterEntry.set("auxpty1", null);
                        }
                        continue;
                    }
                }

                DynamicObject auxpty = afterEntry.getDynamicObject("auxpty1");
                if (null != auxpty) {
                    // 检查辅助属性维度是否一致
                    if (!res.containsKey(mat.getPkValue())) {
                        continue;
                    }
                    // The cached full material replaces the reference so that its "auxptyentry"
                    // rows can be read.
                    mat = res.get(mat.getPkValue());
                    DynamicObjectCollection auxCol = mat.getDynamicObjectCollection("auxptyentry");
                    // A material with no "auxptyentry" rows has no dimensions to compare against,
                    // so any filled value is accepted.
                    if (auxCol == null || auxCol.size() == 0) {
                        continue;
                    }
                    // The value is parsed as a JSON object and only its key count is compared, not
                    // the key names. For example, 3 auxptyentry rows against a value with 2 keys
                    // records that row's seq in mismatchAuxSeqs.
                    String auxValue = auxpty.get("value").toString();
                    try {
                        // A value that cannot be parsed throws a KDBizException carrying the
                        // parser's message. This stops validation of the whole batch instead of
                        // recording the row.
                        Map<String, Object> map = JSONUtils.cast(auxValue, HashMap.class);
                        int billAuxSize = map.size();
                        if (auxCol.size() != billAuxSize) {
                            mismatchAuxSeqs.add(afterEntry.getInt("seq"));
                            continue;
                        }

                    } catch (IOException e) {
                        throw new KDBizException(
                                IMStringUtils.append(ResManager.loadKDString("解析“辅助属性值”异常。",
                                        "AssembAuxptyMustInputValidator_0", "scmc-im-opplugin"),
                                        e.getMessage()));
                    }

                } else {
                    // 记录辅助属性为空的行号
                    emptyAuxSeqs.add(afterEntry.getInt("seq"));
                    continue;
                }

            }

            // Adding 1 to i gives the 1-based "billentry" row number. The LinkedHashSet keeps the
            // nested seqs in visit order without repeats, for example row 2 with seqs [1, 3].
            if (emptyAuxSeqs.size() != 0) {
                this.addErrorMessage(entity, ResManager.loadKDString(
                        "请输入组装后分录第{0}行中，组装前分录第{1}行中“辅助属性”。",
                        "AssembAuxptyMustInputValidator_6", "scmc-im-opplugin", (i + 1), emptyAuxSeqs));
            }
            // Mismatched seqs go into a second message under their own resource key, so one row
            // can produce two messages.
            if (mismatchAuxSeqs.size() != 0) {
                this.addErrorMessage(entity, ResManager.loadKDString(
                        "请输入组装后分录第{0}行中，组装前分录第{1}行中“辅助属性”。", "AssembAuxptyMustInputValidator_5",
                        "scmc-im-opplugin", (i + 1), mismatchAuxSeqs));
            }
        }

    }
}
