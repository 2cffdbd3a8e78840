// Stand-in for the shared integration module's session: the platform session of that id.
package kd.bos.mservice.qingshared.common.session;

import com.kingdee.bos.qing.common.session.IQingSession;

public class QingSessionImpl implements IQingSession {
    private final String sessionId;

    public QingSessionImpl(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
