// Stand-in for the host platform (kd.bos): sign-in is not rebuilt, this holds the current user and org.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private final long userId = 1L;
    private long orgId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
