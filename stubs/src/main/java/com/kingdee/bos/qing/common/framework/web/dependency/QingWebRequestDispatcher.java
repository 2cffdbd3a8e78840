// Stand-in for the analysis framework's entry to the installed web request dispatcher.
package com.kingdee.bos.qing.common.framework.web.dependency;

import com.kingdee.bos.qing.common.context.QingContext;
import com.kingdee.bos.qing.common.exception.AbstractQingException;
import com.kingdee.bos.qing.common.framework.model.QingServiceSyncDispatcherModel;

public class QingWebRequestDispatcher {
    private static IQingWebRequestDispatcher impl;

    public static void setImpl(IQingWebRequestDispatcher dispatcher) {
        impl = dispatcher;
    }

    public static Object syncDispatcher(QingContext context, String appID, QingServiceSyncDispatcherModel model)
            throws AbstractQingException {
        return impl.syncDispatcher(context, appID, model);
    }
}
