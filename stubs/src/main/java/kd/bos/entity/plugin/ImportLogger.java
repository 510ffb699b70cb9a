// Stand-in for the host platform (not the real one): the log of an import. A message logged on a
// file row fails the bill that starts on that row; the host prints the log.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImportLogger {
    private final Map<Integer, List<String>> messages = new LinkedHashMap<>();

    public ImportLogger log(Integer rowIndex, String message) {
        messages.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(message);
        return this;
    }

    /** The host's part: the messages per file row. */
    public Map<Integer, List<String>> getMessages() {
        return messages;
    }
}
