// Stand-in for the platform's session store: the attributes of one session, kept in memory.
package kd.bos.session;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionDAO {
    private static final Map<String, Map<String, String>> STORE = new ConcurrentHashMap<String, Map<String, String>>();
    private final String sessionId;

    SessionDAO(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setAttributes(Map<String, String> attributes) {
        STORE.put(sessionId, new HashMap<String, String>(attributes));
    }

    /**
     * The value of each key; null for a key, or a session, that the store does not hold.
     */
    public Map<String, String> getAttributesAsMap(String[] keys) {
        Map<String, String> stored = STORE.getOrDefault(sessionId, new HashMap<String, String>());
        Map<String, String> result = new HashMap<String, String>();
        for (String key : keys) {
            result.put(key, stored.get(key));
        }
        return result;
    }
}
