/* Stand-in of the host platform's RequestContext, written from what this project calls: one per thread. */
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private long currUserId = 1L;

    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public RequestContext copy() {
        RequestContext copy = new RequestContext();
        copy.currUserId = currUserId;
        copy.lang = lang;
        return copy;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public Lang getLang() {
        return lang;
    }
}
