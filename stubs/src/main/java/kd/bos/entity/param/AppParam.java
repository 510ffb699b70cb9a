// Stand-in for the host platform (not the real one): which app parameters to read: the app, the
// view (org level "05") and the orgs.
package kd.bos.entity.param;

import java.util.List;

public class AppParam {
    private final String appNumber;
    private final String appId;
    private final String viewType;
    private final List<Long> orgIds;
    private final long bookId;
    private final long subId;

    public AppParam(String appNumber, String appId, String viewType, List<Long> orgIds, long bookId, long subId) {
        this.appNumber = appNumber;
        this.appId = appId;
        this.viewType = viewType;
        this.orgIds = orgIds;
        this.bookId = bookId;
        this.subId = subId;
    }

    public String getAppId() {
        return appId;
    }

    public String getViewType() {
        return viewType;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }
}
