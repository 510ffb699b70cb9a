package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 货主处理
 */
public class OwnerHelper {

    /**
     * 代管间调拨：调出单的调入货主、调入货权类型参考调出货主、调出货权类型带出
     * <p>
     * Stock held in custody belongs to an owner that is not an org (a supplier or a customer), and
     * moving it between custodians does not change who owns it. So on each transfer-out row whose
     * out owner type is not an org, the in owner and in owner type are taken from the out side.
     * Rows of the orgs' own stock keep the in owner they have.
     */
    public static void handleTransOut4InOwner(BeforeOperationArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entries) {
                String outOwnerType = entry.getString("outownertype");
                if (StringUtils.isEmpty(outOwnerType) || "bos_org".equals(outOwnerType)) {
                    continue;
                }
                entry.set("ownertype", outOwnerType);
                entry.set("owner", entry.getDynamicObject("outowner"));
            }
        }
    }
}
