/*
 * Checks inventory schemes before save and then registers InvSchemeSaveValidator. When isinupdate
 * is set, both inbound entries must be non-empty and every inbound type row must carry invtype,
 * ownertype1 and keepertype1. isoutupdate applies the same rule to the outbound entries. Every
 * scheme also gets a check for duplicate related business types. Each check throws a
 * KDBizException, so the first failing scheme aborts the whole batch instead of being reported
 * through a validator.
 */
package kd.scmc.im.opplugin.setup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.utils.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.exception.KDBizException;
import kd.scmc.im.validator.setup.InvSchemeSaveValidator;

public class InvSchemeSaveOp extends AbstractOperationServicePlugIn {
   @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        DynamicObject[] entities = e.getDataEntities();
        for (DynamicObject entity : entities) {
            // The emptiness test is done first, so an empty invtypeentry produces the same message
            // as an incomplete row.
            if (entity.getBoolean("isinupdate")) {
                boolean isInvTypeNotEmpty = entity.getDynamicObjectCollection("invtypeentry").size() != 0;
                // invstatusentry is only checked for having at least one row; its row contents are
                // not inspected.
                boolean isInvStatusNotEmpty = entity.getDynamicObjectCollection("invstatusentry").size() != 0;
                boolean isAllNotEmpty = isInvStatusNotEmpty && isInvTypeNotEmpty;
                if (!isAllNotEmpty) {
                    throw new KDBizException(ResManager.loadKDString("入库库存类型、入库货主类型、入库保管者类型、入库库存状态必须要同时有值。",
                            "InvSchemeSaveOp_0", "scmc-im-opplugin", new Object[0]));
                }
                DynamicObjectCollection invTypeEntryS = entity.getDynamicObjectCollection("invtypeentry");
                // Every row is checked, and the first one missing invtype, ownertype1 or
                // keepertype1 throws the shared message.
                for (DynamicObject invTypeEntry : invTypeEntryS) {
                    DynamicObject invType = invTypeEntry.getDynamicObject("invtype");
                    String ownerType1 = invTypeEntry.getString("ownertype1");
                    String keeperType1 = invTypeEntry.getString("keepertype1");
                    isAllNotEmpty = invType != null && StringUtils.isNotEmpty(ownerType1) && StringUtils.isNotEmpty(keeperType1);
                    if (!isAllNotEmpty) {
                        throw new KDBizException(ResManager.loadKDString("入库库存类型、入库货主类型、入库保管者类型、入库库存状态必须要同时有值。",
                                "InvSchemeSaveOp_0", "scmc-im-opplugin", new Object[0]));
                    }
                }
            }
            if (entity.getBoolean("isoutupdate")) {
                boolean isOutInvTypeNotEmpty = entity.getDynamicObjectCollection("outinvtypeentry").size() != 0;
                boolean isOutInvStatusNotEmpty = entity.getDynamicObjectCollection("outinvstatusentry").size() != 0;
                boolean isAllNotEmpty = isOutInvTypeNotEmpty && isOutInvStatusNotEmpty;
                if (!isAllNotEmpty) {
                    throw new KDBizException(ResManager.loadKDString("出库库存类型、出库货主类型、出库保管者类型、出库库存状态必须要同时有值。",
                            "InvSchemeSaveOp_1", "scmc-im-opplugin", new Object[0]));
                }
                DynamicObjectCollection outInvTypeEntryS = entity.getDynamicObjectCollection("outinvtypeentry");
                for (DynamicObject outInvTypeEntry : outInvTypeEntryS) {
                    DynamicObject outInvType = outInvTypeEntry.getDynamicObject("outinvtype");
                    String outOwnerType1 = outInvTypeEntry.getString("outownertype1");
                    String outKeeperType1 = outInvTypeEntry.getString("outkeepertype1");
                    isAllNotEmpty = outInvType != null && StringUtils.isNotEmpty(outOwnerType1) && StringUtils.isNotEmpty(outKeeperType1);
                    if (!isAllNotEmpty) {
                        throw new KDBizException(ResManager.loadKDString("出库库存类型、出库货主类型、出库保管者类型、出库库存状态必须要同时有值。",
                                "InvSchemeSaveOp_1", "scmc-im-opplugin", new Object[0]));
                    }
                }
            }
            // Runs for every scheme whatever the in/out flags are.
            checkReptOfBiztype(entity);
        }
        // Reached only when every scheme has passed the checks above.
        e.addValidator(new InvSchemeSaveValidator());

    }

    /**
     * 校验关联业务类型的重复值 不能维护重复值
     */

    private void checkReptOfBiztype(final DynamicObject entity) {

        // Maps each biztype id to a list of its occurrences and throws as soon as a list holds a
        // second entry. For example, rows with ids 5, 7, 5 pass the first two rows, then the list
        // for 5 becomes [5, 5] on the third row and the save fails.
        final DynamicObjectCollection bitypeEntry = entity.getDynamicObjectCollection( "bitypeentry" );
        Long bitypeId = null;
        final Map<Long,List<Long>> bitypeIdToCount = new HashMap<Long, List<Long>>(10);
        for ( final DynamicObject bitype : bitypeEntry ) {
            // Null rows are skipped and take no part in the duplicate count.
            if ( bitype == null ) {
                continue;
            }
            // bitypeId is reassigned on each row; only its value within the current iteration
            // matters.
            bitypeId = bitype.getLong( "biztype.id" );
            if ( !bitypeIdToCount.containsKey( bitypeId ) ) {
                bitypeIdToCount.put( bitypeId , new ArrayList<Long>(10  ) );
            }
            final List<Long> bitypeIdCount = bitypeIdToCount.get( bitypeId );
            bitypeIdCount.add( bitypeId );
            if ( bitypeIdCount.size() > 1 ) {
                throw new KDBizException( ResManager.loadKDString( "关联业务类型维护重复，请检查。", "InvSchemeSaveOp_2", "scmc-im-opplugin", new Object[0] ) );
            }
        }

    }

}
