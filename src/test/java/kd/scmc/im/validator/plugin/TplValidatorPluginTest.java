/*
 * Builds one validator plug-in per case, lets it add validators to an empty list for an operation
 * key and form id, and compares the simple names of the added classes, in order, with expected
 * lists built from shared pieces.
 */
package kd.scmc.im.validator.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Which template validators each plug-in adds, by operation and bill.
 */
class TplValidatorPluginTest {

    /**
     * family picks the plug-in: apply, transform and other give subclasses of the base plug-in,
     * and any other string gives the base one. No bills are passed, so only the added validators
     * are observed.
     */
    private static List<String> added(String family, String opKey, String formId) {
        List<AbstractValidator> validators = new ArrayList<>();
        // validators is read after validate(), so the test relies on the plug-in adding to this
        // very list through the event args.
        AddValidatorsEventArgs e = new AddValidatorsEventArgs(new DynamicObject[0], validators);
        BillTplBaseValidatorPlugin plugin;
        if ("apply".equals(family)) {
            plugin = new ApplyBillValidatorPlugin(e, opKey, formId);
        } else if ("transform".equals(family)) {
            plugin = new TransFormBillValidatorPlugin(e, opKey, formId);
        } else if ("other".equals(family)) {
            plugin = new BillTplOtherValidatorPlugin(e, opKey, formId);
        } else {
            plugin = new BillTplBaseValidatorPlugin(e, opKey, formId);
        }
        plugin.validate();
        // Only simple names are compared, and because lists are compared for equality, the order
        // in which validators are added matters too.
        return validators.stream().map(v -> v.getClass().getSimpleName()).collect(Collectors.toList());
    }

    @Test
    void eachOperationGetsTheValidatorsThatServeIt() {
        List<String> entryChecks = Arrays.asList("LotNumSaveValidator", "ShelfLifeDateValidator",
                "AuxptyMustInputValidator", "BillBizDateValidator", "WarehouseMaterialValidator",
                "BizTypeInvSchemeRelatednessValidator");
        List<String> closeChecks = Arrays.asList("CloseDateValidator", "BillTplCalCloseCheckValidator");
        List<String> unauditChecks = Arrays.asList("MidwayChgMaterialUnAuditValidator",
                "ImMdcInbillUnauditValidator", "InitSignBillUnAuditValidator");

        assertEquals(entryChecks, added("base", "save", "im_otherinbill"));
        // Submit expects the six save checks, then OperatorSubmitValidator, then the two close
        // checks: 6 + 1 + 2 = 9 names.
        List<String> submit = new ArrayList<>(entryChecks);
        submit.add("OperatorSubmitValidator");
        submit.addAll(closeChecks);
        assertEquals(submit, added("base", "submit", "im_otherinbill"));
        assertEquals(closeChecks, added("base", "audit", "im_purinbill"));
        assertEquals(closeChecks, added("other", "unsubmit", "im_locationtransfer"));
        // Unaudit expects the two close checks followed by the three unaudit checks; im_initbill
        // gets InitBillUnAuditValidator as a sixth name at the end.
        List<String> unaudit = new ArrayList<>(closeChecks);
        unaudit.addAll(unauditChecks);
        assertEquals(unaudit, added("base", "unaudit", "im_saloutbill"));
        List<String> initUnaudit = new ArrayList<>(unaudit);
        initUnaudit.add("InitBillUnAuditValidator");
        assertEquals(initUnaudit, added("base", "unaudit", "im_initbill"));
    }

    @Test
    void familiesAddTheirOwnValidatorsFirst() {
        // Only the front of the list is checked: a transfer application save gets two validators
        // of its own before the shared lot number check.
        assertEquals(Arrays.asList("TransApplySaveValidator", "TransApplyDIMValidator", "LotNumSaveValidator"),
                added("apply", "save", "im_transapply").subList(0, 3));
        assertEquals("LotNumSaveValidator", added("apply", "save", "im_materialreqbill").get(0));
        assertEquals("MaterialReqBillUnAuditValidator", added("apply", "unaudit", "im_materialreqbill").get(0));
        assertEquals(Arrays.asList("TransFormQtyDirectValidator", "ShelfLifeDateAfterEntryValidator",
                "DisassembleAuxptyMIValidator", "LotNumSaveValidator"),
                added("transform", "submit", "im_disassemblebill").subList(0, 4));
        assertEquals("AssembAuxptyMustInputValidator", added("transform", "save", "im_assembbill").get(2));
        assertEquals("OtherInbillSubmitValidator", added("other", "submit", "im_otherinbill").get(0));
        assertEquals("OtherOutbillSubmitValidator", added("other", "submit", "im_otheroutbill").get(0));
        // The base submit list for im_otherinbill has 9 names, so the other family must add
        // exactly one more, giving 10.
        assertEquals(added("base", "submit", "im_otherinbill").size() + 1, added("other", "submit", "im_otherinbill").size());
    }
}
