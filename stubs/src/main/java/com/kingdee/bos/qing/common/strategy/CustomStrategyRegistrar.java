// Stand-in for the analysis framework's registry of the strategies that a product plugs in.
package com.kingdee.bos.qing.common.strategy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CustomStrategyRegistrar {
    private static final Map<Class<?>, Object> STRATEGIES = new ConcurrentHashMap<Class<?>, Object>();

    public static void register(Object strategy) {
        STRATEGIES.put(strategy.getClass(), strategy);
    }
}
