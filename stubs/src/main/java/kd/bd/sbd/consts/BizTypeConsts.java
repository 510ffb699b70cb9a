// Stand-in for another app (not the real one): ids of preset business types. The stand-in's own
// ids: a data file gives bd_biztype records with them.
package kd.bd.sbd.consts;

public class BizTypeConsts {
    /** VMI material requisition out. */
    public static final Long BIZTYPE_MOUT_VMI = 1301L;
    /** VMI material requisition return. */
    public static final Long BIZTYPE_MOUTRETURN_VMI = 1302L;
}
