// Stand-in for the platform's websocket push: writes a message to every open connection of an
// identify type.
package kd.bos.msgjet.websocket;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class MsgWebSocket {
    private static final Set<WebSocketObject> OPEN = new CopyOnWriteArraySet<WebSocketObject>();

    public static void open(WebSocketObject connection) {
        OPEN.add(connection);
    }

    public static void close(WebSocketObject connection) {
        OPEN.remove(connection);
    }

    public static void sendMessage(String identifyType, String message) {
        for (WebSocketObject connection : OPEN) {
            if (identifyType.equals(connection.getIdentifyType())) {
                connection.send(message);
            }
        }
    }
}
