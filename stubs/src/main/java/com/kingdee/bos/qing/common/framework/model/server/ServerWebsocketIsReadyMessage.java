// Stand-in for the analysis framework's message that tells a websocket client the server is ready.
package com.kingdee.bos.qing.common.framework.model.server;

public class ServerWebsocketIsReadyMessage extends AbstractServerMessage {

    public ServerWebsocketIsReadyMessage() {
        super("websocketIsReady");
    }

    /**
     * The message packed as the websocket batches are: a zipped JSON array.
     */
    public static String createEncodeMessage() {
        return zip("[" + new ServerWebsocketIsReadyMessage().toJson() + "]");
    }
}
