// Stand-in for the platform's session store factory.
package kd.bos.session;

public class SessionDAOFactory {

    public static SessionDAO getSessionDAO(String sessionId) {
        return new SessionDAO(sessionId);
    }
}
