/*
 * At the end of the operation transaction, builds inbound lot tracking records for the bills by
 * passing them to ImLotInTrackHelper inside a trace span. The class is marked SdkDeprecated.
 */
package kd.scmc.im.opplugin.inbill;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.ImLotInTrackHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @description 初始化生成入库批次追踪
 */
@SdkDeprecated
public class ImLotInTrackDealOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The list covers billentry and afterentity rows with material, lot, produce and expiry
        // dates, and each material's masterid; a field left out here is not loaded for the helper.
        String fields = "id,org,biztype,biztime,billentry,billentry.material,billentry.seq,billentry.inlotnumber,billentry.lotnumber,billentry.producedate,billentry.expirydate,afterentity,afterentity.material1,afterentity.lotnumber1,afterentity.producedate1,afterentity.expirydate1,billentry.material.masterid.id,afterentity.material1.masterid.id";
        List<String> list = Arrays.asList(fields.split(","));
        e.getFieldKeys().addAll(list);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Try-with-resources closes the span even if the helper throws; the exception still
        // propagates and fails the transaction.
        try (TraceSpan ts = Tracer.create("ImLotInTrackDealOp", "endOperationTransaction")) {
            DynamicObject[] dataEntities = e.getDataEntities();
            ImLotInTrackHelper.dealLotInTrack(dataEntities);
        }
    }
}
