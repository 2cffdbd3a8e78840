// Stand-in for the platform's listener of websocket connections.
package kd.bos.msgjet.websocket;

public interface WebSocketListener {

    void onConnect(WebSocketObject webSocketObject);

    void onMessage(WebSocketObject webSocketObject, String message);

    void onClose(WebSocketObject webSocketObject);
}
