// Stand-in for the analysis framework's contract of the web request dispatcher that the
// integrating product installs.
package com.kingdee.bos.qing.common.framework.web.dependency;

import com.kingdee.bos.qing.common.context.QingContext;
import com.kingdee.bos.qing.common.exception.AbstractQingException;
import com.kingdee.bos.qing.common.framework.model.QingServiceSyncDispatcherModel;

public interface IQingWebRequestDispatcher {

    Object syncDispatcher(QingContext context, String appID, QingServiceSyncDispatcherModel model)
            throws AbstractQingException;
}
