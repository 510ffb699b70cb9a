// Stand-in for the host platform (not the real one): the variables an operation is run with.
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption {
    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public boolean containsVariable(String key) {
        return variables.containsKey(key);
    }

    public String getVariableValue(String key) {
        return variables.get(key);
    }

    public String getVariableValue(String key, String defaultValue) {
        return variables.containsKey(key) ? variables.get(key) : defaultValue;
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    public void removeVariable(String key) {
        variables.remove(key);
    }

    public void setVariableValue(String key, String value) {
        variables.put(key, value);
    }
}
