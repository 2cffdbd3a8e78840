// Stand-in for the platform's micro-service calls: finds the service object registered for the
// app id and service name, and invokes its method by name with the parameters.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;
import kd.bos.service.lookup.ServiceLookup;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<String, Object>();

    public static void register(String appId, String serviceName, Object service) {
        SERVICES.put(appId + '/' + serviceName, service);
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        if (!ServiceLookup.isSystemAppId(appId)) {
            throw new KDException("not a system app: " + appId);
        }
        Object service = SERVICES.get(appId + '/' + serviceName);
        if (service == null) {
            throw new KDException("no service " + serviceName + " in app " + appId);
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    return method.invoke(service, params);
                } catch (InvocationTargetException e) {
                    throw new KDException(serviceName + "." + methodName + " failed: " + e.getCause(), e.getCause());
                } catch (ReflectiveOperationException | IllegalArgumentException e) {
                    throw new KDException(serviceName + "." + methodName + " failed: " + e, e);
                }
            }
        }
        throw new KDException("no method " + methodName + " in service " + serviceName);
    }
}
