// Stand-in for the host platform (not the real one): the outcome of a push: success, and a report
// line for each source row not found and each target bill not saved.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class ConvertOperationResult {
    private final List<String> billReports = new ArrayList<>();

    public boolean isSuccess() {
        return billReports.isEmpty();
    }

    public List<String> getBillReports() {
        return billReports;
    }
}
