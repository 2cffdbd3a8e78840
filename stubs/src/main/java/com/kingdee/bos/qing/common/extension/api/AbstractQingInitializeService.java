// Stand-in for the analysis framework's start-up extension point.
package com.kingdee.bos.qing.common.extension.api;

public abstract class AbstractQingInitializeService {

    public abstract void initialize();

    public abstract int initializationOrder();
}
