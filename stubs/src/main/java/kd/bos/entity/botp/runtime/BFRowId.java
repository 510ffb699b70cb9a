// Stand-in for the host platform (not the real one): a row in a business flow: its table (a bill's
// main table or one of its entries), its bill and its row (the bill id for a whole bill).
package kd.bos.entity.botp.runtime;

import java.util.Objects;

public class BFRowId {
    private final Long tableId;
    private final Long billId;
    private final Long entryId;

    public BFRowId(Long tableId, Long billId, Long entryId) {
        this.tableId = tableId;
        this.billId = billId;
        this.entryId = entryId;
    }

    public Long getTableId() {
        return tableId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BFRowId)) {
            return false;
        }
        BFRowId r = (BFRowId) o;
        return Objects.equals(tableId, r.tableId) && Objects.equals(billId, r.billId) && Objects.equals(entryId, r.entryId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableId, billId, entryId);
    }

    @Override
    public String toString() {
        return tableId + "/" + billId + "/" + entryId;
    }
}
