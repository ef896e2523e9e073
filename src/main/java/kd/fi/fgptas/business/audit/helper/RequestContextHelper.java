/*
 * Returns context.copy() with the current user set to userId. userId must be a decimal number
 * string, or Long.parseLong throws NumberFormatException.
 */
package kd.fi.fgptas.business.audit.helper;

import kd.bos.context.RequestContext;

/**
 * 请求上下文工具
 */
public class RequestContextHelper {

    private RequestContextHelper() {
    }

    /**
     * 复制上下文并切换为指定用户
     */
    public static RequestContext copy(RequestContext context, String userId) {
        RequestContext copy = context.copy();
        copy.setCurrUserId(Long.parseLong(userId));
        return copy;
    }
}
