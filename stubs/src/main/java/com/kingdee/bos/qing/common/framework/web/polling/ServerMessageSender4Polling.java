// Stand-in for the analysis framework's polling sender: keeps the replies of one polling request
// and packs them as one JSON array.
package com.kingdee.bos.qing.common.framework.web.polling;

import com.kingdee.bos.qing.common.context.QingContext;
import com.kingdee.bos.qing.common.framework.model.server.AbstractServerMessage;
import com.kingdee.bos.qing.common.framework.web.IServerMessageSender;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ServerMessageSender4Polling implements IServerMessageSender {
    private final List<AbstractServerMessage> messages = new ArrayList<AbstractServerMessage>();

    public ServerMessageSender4Polling(QingContext context) {
    }

    public synchronized void sendMessage(AbstractServerMessage message) {
        messages.add(message);
    }

    public synchronized void sendMessage(Collection<? extends AbstractServerMessage> serverMessages) {
        messages.addAll(serverMessages);
    }

    public void close() {
    }

    public synchronized byte[] packMessages() {
        StringBuilder json = new StringBuilder("[");
        for (AbstractServerMessage message : messages) {
            json.append(json.length() > 1 ? "," : "").append(message.toJson());
        }
        return json.append(']').toString().getBytes(StandardCharsets.UTF_8);
    }
}
