/*
 * Stand-in of the host platform's DispatchServiceHelper, written from what this project calls: calls
 * the replacement of the named service in kd.bos.servicehelper.dispatch, a static method of that name.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String appId, String cloudId, String serviceName, String methodName, Object... args) {
        try {
            for (Method method : Class.forName("kd.bos.servicehelper.dispatch." + serviceName).getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    return method.invoke(null, args);
                }
            }
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(e.getCause().getMessage());
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e.getMessage());
        }
        throw new KDBizException(String.format("%s.%s.%s.%s", appId, cloudId, serviceName, methodName));
    }
}
