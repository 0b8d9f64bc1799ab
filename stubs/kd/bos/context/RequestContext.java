// Stand-in for the platform: the current request's user and organisation (one per JVM; defaults user 1, org 1).
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long userId = 1L;
    private long orgId = 1L;

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
