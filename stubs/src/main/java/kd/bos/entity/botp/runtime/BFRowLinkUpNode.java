// Stand-in for the host platform (not the real one): a row with the rows it was made from, and
// theirs, up to the first bills of the flow.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class BFRowLinkUpNode {
    private final BFRowId rowId;
    private final List<BFRowLinkUpNode> sources;

    public BFRowLinkUpNode(BFRowId rowId, List<BFRowLinkUpNode> sources) {
        this.rowId = rowId;
        this.sources = sources;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    /** The rows of the table, at any level up. */
    public List<BFRowLinkUpNode> findSourceNodes(Long tableId) {
        List<BFRowLinkUpNode> found = new ArrayList<>();
        for (BFRowLinkUpNode s : sources) {
            if (s.rowId.getTableId().equals(tableId)) {
                found.add(s);
            }
            found.addAll(s.findSourceNodes(tableId));
        }
        return found;
    }
}
