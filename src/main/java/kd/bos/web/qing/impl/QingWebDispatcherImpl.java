/*
 * The web request dispatcher of the integrated web layer. A sync dispatch hands the model to the
 * QingService micro-service of the app and returns the bytes it answers.
 */
package kd.bos.web.qing.impl;

import com.kingdee.bos.qing.common.context.QingContext;
import com.kingdee.bos.qing.common.framework.model.QingServiceSyncDispatcherModel;
import com.kingdee.bos.qing.common.framework.web.dependency.IQingWebRequestDispatcher;

public class QingWebDispatcherImpl implements IQingWebRequestDispatcher {

    @Override
    public Object syncDispatcher(QingContext context, String appID, QingServiceSyncDispatcherModel model) {
        return QingMServiceDispatcher.dispatch(appID, "QingService", "syncDispatcher", model);
    }
}
