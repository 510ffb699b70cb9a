/*
 * Checks the after-disassembly rows of each disassembly bill against the auxiliary-property
 * setting of their material. A first pass collects the master material ids that use auxiliary
 * properties, and one cached load of bd_material then supplies their auxptyentry rows. A second
 * pass works through each billentry row. Where the material does not use auxiliary properties, it
 * clears any auxpty1 value. Where it does, it records the seq of each row with no value and of
 * each row whose value has the wrong number of keys. Each billentry row then gets at most two
 * error messages.
 */
package kd.scmc.im.validator.disassemblebill;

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

/**
 * <p>
 * 当拆卸后分录物料启用了辅助属性，则需要录入辅助属性，并且辅助属性的数值需要与辅助属性组中开启的辅助属性全匹配。
 * 物料未启用辅助属性时，清空已录入的辅助属性。
 * </p>
 *
 */
public class DisassembleAuxptyMIValidator extends AbstractValidator {

    /**
     * 校验
     *
     */
    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.dataEntities) {
            checkAuxpty(entity);
        }
    }
    
    /**
     * 当拆卸后分录物料启用了辅助属性，则需要录入辅助属性，并且辅助属性的数值需要与辅助属性组中开启的辅助属性全匹配。
     *
     * @param entity
     *
     */
    private void checkAuxpty(ExtendedDataEntity entity) {
        DynamicObject billEntity = entity.getDataEntity();
        DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
        if (col == null || col.size() == 0) {
            return;
        }
        // 物料取存在辅助属性的
        List<Long> allMasterid = new ArrayList<>();
        for (int i = 0; i < col.size(); i++) {
            DynamicObject row = col.get(i);
            DynamicObjectCollection afterEntrys = row.getDynamicObjectCollection("afterentity");
            for (DynamicObject afterEntry : afterEntrys) {

                DynamicObject billMat = afterEntry.getDynamicObject("material1");
                if (billMat == null) {
                    continue;
                }
                // material1 is either a bd_material itself or another record whose masterid points
                // to one. Both branches reduce to the bd_material id, so the ids match the keys of
                // the load below.
                if ("bd_material".equals(billMat.getDataEntityType().getName())) {
                    if (billMat.getBoolean("isuseauxpty")) {
                        allMasterid.add((Long)billMat.getPkValue());
                    }

                } else {
                    if (billMat.getBoolean("masterid.isuseauxpty")) {
                        DynamicObject mat = billMat.getDynamicObject("masterid");
                        allMasterid.add((Long)mat.getPkValue());
                    }

                }

            }

        }

        QFilter filter = new QFilter("id", "in", allMasterid);
        // A single batched load serves all rows. The returned map is keyed by bd_material pk,
        // which the second pass looks up.
        Map<Object, DynamicObject> res = BusinessDataServiceHelper.loadFromCache("bd_material", new QFilter[] {filter});
        Set<Integer> emptyAuxSeqs = null;
        Set<Integer> mismatchAuxSeqs = null;
        DynamicObject mat;
        // 判断辅助属性是否存在和完整
        for (int i = 0; i < col.size(); i++) {
            // The sets are rebuilt for each billentry row, so each message lists only that row's
            // after-rows. LinkedHashSet keeps the seqs in row order and drops repeats.
            emptyAuxSeqs = new LinkedHashSet<Integer>();
            mismatchAuxSeqs = new LinkedHashSet<Integer>();
            DynamicObject row = col.get(i);
            DynamicObjectCollection afterEntrys = row.getDynamicObjectCollection("afterentity");
            for (DynamicObject afterEntry : afterEntrys) {

                // 取物料
                DynamicObject billMat = afterEntry.getDynamicObject("material1");
                if (billMat == null) {
                    continue;
                }
                if ("bd_material".equals(billMat.getDataEntityType().getName())) {
                    mat = billMat;
                    if (!billMat.getBoolean("isuseauxpty")) {
                        if (afterEntry.getDynamicObject("auxpty1") != null) {
                            // The validator changes the bill here: a value left on a material
                            // without auxiliary properties is cleared, and the row is then skipped
                            // without any error.
                            afterEntry.set("auxpty1", null);
                        }
                        continue;
                    }
                } else {
                    // The masterid reference is used both for the isuseauxpty flag and as the key
                    // into the loaded map.
                    mat = billMat.getDynamicObject("masterid");
                    if (!mat.getBoolean("isuseauxpty")) {
                        if (afterEntry.getDynamicObject("auxpty1") != null) {
                            afterEntry.set("auxpty1", null);
                        }
                        continue;
                    }
                }

                DynamicObject auxpty = afterEntry.getDynamicObject("auxpty1");
                if (null == auxpty) {
                    // seq is the after-row's own sequence number within afterentity, not the
                    // billentry position.
                    emptyAuxSeqs.add(afterEntry.getInt("seq"));
                } else {
                    if (!res.containsKey(mat.getPkValue())) {
                        continue;
                    }
                    mat = res.get(mat.getPkValue());
                    DynamicObjectCollection auxCol = mat.getDynamicObjectCollection("auxptyentry");
                    if (auxCol == null || auxCol.size() == 0) {
                        continue;
                    }
                    // 判断辅助属性是否完整
                    String auxValue = auxpty.get("value").toString();
                    // value is parsed as JSON into a map; only its size is used below.
                    try {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> map = JSONUtils.cast(auxValue, HashMap.class);
                        // The check compares only counts. Example: three auxptyentry rows and a
                        // value with two keys puts the seq in mismatchAuxSeqs. The key names are never
                        // compared.
                        int billAuxSize = map.size();
                        if (auxCol.size() != billAuxSize) {
                            mismatchAuxSeqs.add(afterEntry.getInt("seq"));
                        }
                    } catch (IOException e) {
                        // A parse failure throws a business exception that stops validation of the
                        // whole batch, instead of adding a per-row message.
                        throw new KDBizException(String.format(
                            ResManager.loadKDString("解析“辅助属性值”异常：%1$s。", "DisassembleAuxptyMIValidator_0",
                                "scmc-im-opplugin", new Object[0]), e.getMessage()));
                    }
                }
            }

            // 拆卸后辅助属性为空
            if (emptyAuxSeqs.size() != 0) {
                // 请输入拆卸前分录第{第1行}行中，拆卸后分录第{第1,2,3行}行的“辅助属性”。
                addErrorMessage(entity, String.format(
                    ResManager.loadKDString("请输入拆卸前分录第%1$s行中，拆卸后分录第%2$s行的“辅助属性”。", "DisassembleAuxptyMIValidator_6",
                        "scmc-im-opplugin", new Object[0]),
                    (i + 1), emptyAuxSeqs));
            }
            // 拆卸后辅助属性不完整
            if (mismatchAuxSeqs.size() != 0) {
                // 请输入拆卸前分录第{第1行}行中，拆卸后分录第{第1,2,3行}行的“辅助属性”。
                addErrorMessage(entity, String.format(
                    ResManager.loadKDString("请输入拆卸前分录第%1$s行中，拆卸后分录第%2$s行的“辅助属性”。", "DisassembleAuxptyMIValidator_5",
                        "scmc-im-opplugin", new Object[0]),
                    (i + 1), mismatchAuxSeqs));
            }

        }

    }
}
