// Stand-in for the analysis framework's holder of the thread's session.
package com.kingdee.bos.qing.common.session;

public class QingSessionUtil {
    private static final ThreadLocal<IQingSession> SESSION = new ThreadLocal<IQingSession>();

    public static void setQingSessionImpl(IQingSession session) {
        SESSION.set(session);
    }

    public static IQingSession getQingSession() {
        return SESSION.get();
    }
}
