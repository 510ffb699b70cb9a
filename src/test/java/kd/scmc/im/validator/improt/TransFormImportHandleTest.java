/*
 * Runs the conversion import scenario, checking the stored assembly bills and the serial relation
 * store directly. Rows get a base quantity, a processing fee, a usage rate and a material master.
 * An after row with an unknown unit fails with the Nut unit error, and the failed pair leaves no
 * bills and no serial relation behind. Each test reruns the scenario, so the auxiliary-value tests
 * rebuild bill 806 themselves.
 */
package kd.scmc.im.validator.improt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.Jobs;

class TransFormImportHandleTest {

    @Test
    void conversionBillsGetBaseQuantitiesUsageRatesAndSerialsOrNothingOnAnUnknownUnit() {
        String out = Jobs.run("transformimport.json");
        DynamicObject row = Jobs.stored("im_assembbill", 801L).getDynamicObjectCollection("billentry").get(0);
        assertEquals(24, row.getBigDecimal("baseqty").intValue());
        assertEquals("12.35", row.getBigDecimal("processingfee").toPlainString());
        DynamicObject after = row.getDynamicObjectCollection("afterentity").get(0);
        // compareTo ignores scale, so both 1.50 and 1.5 pass.
        assertEquals(0, after.getBigDecimal("usagerate").compareTo(new java.math.BigDecimal("1.5")));
        assertEquals(62L, after.getLong("materialmasterid1"));
        DynamicObject ab2Row = Jobs.stored("im_assembbill", 802L).getDynamicObjectCollection("billentry").get(0);
        assertEquals("", ab2Row.getString("lotnumber"));
        assertNull(ab2Row.get("auxpty"));
        assertTrue(out.contains("success: false - afterentity：物料Nut对应的计量单位不存在。"));
        // the failed pair saved neither its bills nor AB-3's serial number
        assertEquals(1, Store.get().all("sbs_billsnrelation").size());
        assertEquals("afterentity", Store.get().all("sbs_billsnrelation").get(0).getString("entrykey"));
        // Bill 803 is stored without a base quantity on its first row.
        assertNull(Jobs.stored("im_assembbill", 803L).getDynamicObjectCollection("billentry").get(0).get("baseqty"));
    }

    @Test
    void aRowWithoutUnitWhoseMaterialHasNoInventoryUnitGetsTheUnitError() {
        // AB-5's after row has no unit and its material no inventory unit to default it from
        String out = Jobs.run("transformimport.json");
        // Two failures carry the same message: one for the unknown unit and one for AB-5's missing
        // unit.
        assertEquals(2, Jobs.count(out, "success: false - afterentity：物料Nut对应的计量单位不存在。"));
    }

    @Test
    void importedAuxiliaryValueDropsAKeyThatIsTheFlexfieldOfNoAuxiliaryProperty() {
        assertFalse(importedAuxiliaryValueOfAB6().containsKey("f0009"));
    }

    @Test
    void importedAuxiliaryValueKeepsEveryAuxiliaryPropertyGiven() {
        assertEquals(JSON.parseObject("{\"f0001\":\"red\",\"f0002\":\"M8\"}"), importedAuxiliaryValueOfAB6());
    }

    private static JSONObject importedAuxiliaryValueOfAB6() {
        // Each call reruns the whole scenario before it reads bill 806, so both tests see a fresh
        // run.
        Jobs.run("transformimport.json");
        return JSON.parseObject(Jobs.stored("im_assembbill", 806L).getDynamicObjectCollection("billentry").get(0)
                .getDynamicObject("auxpty").getString("value"));
    }
}
