// Stand-in for the business platform's service dispatch: calls what was registered for a service method.
package kd.bos.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class DispatchServiceHelper {
    private static final Map<String, Function<Object[], Object>> SERVICES = new ConcurrentHashMap<>(8);

    public static void register(String cloud, String app, String service, String method,
                                Function<Object[], Object> implementation) {
        SERVICES.put(String.join("/", cloud, app, service, method), implementation);
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        String name = String.join("/", cloud, app, service, method);
        Function<Object[], Object> implementation = SERVICES.get(name);
        // Only implementations added through register are found here, and an unknown name throws,
        // unlike the platform, which dispatches to deployed services.
        if (implementation == null) {
            throw new IllegalStateException("No service registered for " + name);
        }
        return implementation.apply(args);
    }
}
