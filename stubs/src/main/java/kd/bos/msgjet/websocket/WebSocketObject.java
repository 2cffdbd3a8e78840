// Stand-in for the platform's websocket connection: its identify type, its session, and its outlet.
package kd.bos.msgjet.websocket;

import java.util.function.Consumer;

public class WebSocketObject {
    private final String identifyType;
    private final String sessionId;
    private final Consumer<String> outlet;

    public WebSocketObject(String identifyType, String sessionId, Consumer<String> outlet) {
        this.identifyType = identifyType;
        this.sessionId = sessionId;
        this.outlet = outlet;
    }

    public String getIdentifyType() {
        return identifyType;
    }

    public String getSessionId() {
        return sessionId;
    }

    synchronized void send(String message) {
        outlet.accept(message);
    }
}
