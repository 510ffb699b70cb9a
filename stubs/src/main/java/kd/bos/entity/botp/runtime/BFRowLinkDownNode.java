// Stand-in for the host platform (not the real one): a row with the rows made from it.
package kd.bos.entity.botp.runtime;

import java.util.Map;

public class BFRowLinkDownNode {
    private final BFRowId rowId;
    private final Map<BFRowId, BFRowLinkDownNode> targets;

    public BFRowLinkDownNode(BFRowId rowId, Map<BFRowId, BFRowLinkDownNode> targets) {
        this.rowId = rowId;
        this.targets = targets;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    /** The rows made directly from this one. */
    public Map<BFRowId, BFRowLinkDownNode> getTNodes() {
        return targets;
    }
}
