/*
 * Groups check results by bill id. Bills stay in the order their first result arrived, and each
 * bill's results stay in add order. The getter returns the live map.
 */
package kd.scmc.im.business.pojo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 导入数据的校验结果，按单据id归集
 */
public class ValidateResultCollection {

    private final Map<String, List<ValidateResult>> validateResults = new LinkedHashMap<>(16);

    public void addValidateResult(String billId, ValidateResult validateResult) {
        validateResults.computeIfAbsent(billId, k -> new ArrayList<>()).add(validateResult);
    }

    public Map<String, List<ValidateResult>> getValidateResults() {
        return validateResults;
    }
}
