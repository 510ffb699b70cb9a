// Stand-in for the inventory app's extension points (not the real one): extension of the count
// scheme audit.
package kd.sdk.scmc.im.extpoint;

import java.util.Map;

public interface IInvCountSchemeAuditExpand {
    /** The extension's own scheme fields to load (the keys are used). */
    Map<String, String> getFieldMap();
}
