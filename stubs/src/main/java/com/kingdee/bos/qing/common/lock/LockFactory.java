// Stand-in for the analysis framework's global lock factory holder.
package com.kingdee.bos.qing.common.lock;

public abstract class LockFactory {
    private static LockFactory impl;

    public static void setImpl(LockFactory factory) {
        impl = factory;
    }

    public static LockFactory getImpl() {
        return impl;
    }
}
