// Stand-in for the analysis framework's session of the current request.
package com.kingdee.bos.qing.common.session;

public interface IQingSession {

    String getSessionId();
}
