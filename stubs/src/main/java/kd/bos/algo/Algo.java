// Stand-in for the host platform (not the real one): builds a DataSet as the union of queries.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Query;
import kd.bos.algo.input.OrmInput;

public class Algo {
    private final String key;

    private Algo(String key) {
        this.key = key;
    }

    public static Algo create(String key) {
        return new Algo(key);
    }

    public DataSet createDataSet(OrmInput[] inputs) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (OrmInput in : inputs) {
            rows.addAll(Query.rows(in.getEntityName(), in.getSelectFields(), in.getFilters()));
        }
        return new DataSet(rows);
    }
}
