/*
 * Stand-in for the host platform's RequestContext: the current user of a request, held per thread.
 */
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private final long currUserId;

    public RequestContext(long currUserId) {
        this.currUserId = currUserId;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static RequestContext copyAndSet(RequestContext rc) {
        RequestContext copy = new RequestContext(rc.currUserId);
        CURRENT.set(copy);
        return copy;
    }

    public long getCurrUserId() {
        return currUserId;
    }
}
