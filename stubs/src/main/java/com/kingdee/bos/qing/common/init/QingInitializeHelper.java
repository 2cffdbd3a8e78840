// Stand-in for the analysis framework's start-up: once per process, runs every initialize service
// that java.util.ServiceLoader finds, in their initialization order.
package com.kingdee.bos.qing.common.init;

import com.kingdee.bos.qing.common.extension.api.AbstractQingInitializeService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ServiceLoader;

public class QingInitializeHelper {
    private static boolean initialized;

    public static synchronized void initializeOnStart() {
        if (initialized) {
            return;
        }
        initialized = true;
        List<AbstractQingInitializeService> services = new ArrayList<AbstractQingInitializeService>();
        for (AbstractQingInitializeService service : ServiceLoader.load(AbstractQingInitializeService.class)) {
            services.add(service);
        }
        services.sort(Comparator.comparingInt(AbstractQingInitializeService::initializationOrder));
        for (AbstractQingInitializeService service : services) {
            service.initialize();
        }
    }
}
