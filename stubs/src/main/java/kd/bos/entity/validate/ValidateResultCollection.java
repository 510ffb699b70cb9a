// Stand-in for the host platform (not the real one): the validators' results of an operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<ValidateResult> results = new ArrayList<>();

    public void addValidateError(String key, ValidateResult result) {
        results.add(result);
    }

    public List<ValidateResult> getValidateErrors() {
        return results;
    }
}
