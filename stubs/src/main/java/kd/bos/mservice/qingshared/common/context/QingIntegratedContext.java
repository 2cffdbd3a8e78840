// Stand-in for the shared integration module's context: the user and locale of the current
// RequestContext.
package kd.bos.mservice.qingshared.common.context;

import com.kingdee.bos.qing.common.context.QingContext;

import kd.bos.context.RequestContext;

public class QingIntegratedContext extends QingContext {

    public QingIntegratedContext() {
        RequestContext requestContext = RequestContext.get();
        setUserId(requestContext.getUserId());
        setLocale(requestContext.getLang().getLocale());
    }
}
