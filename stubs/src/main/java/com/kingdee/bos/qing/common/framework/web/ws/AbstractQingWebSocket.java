// Stand-in for the analysis framework's websocket base: decodes one client message, handles it
// and closes the sender, so that every reply is flushed.
package com.kingdee.bos.qing.common.framework.web.ws;

import com.kingdee.bos.qing.common.context.QingContext;
import com.kingdee.bos.qing.common.framework.model.client.AbstractClientMessage;
import com.kingdee.bos.qing.common.framework.web.ClientMessageHandler;
import com.kingdee.bos.qing.common.framework.web.IServerMessageSender;

import java.util.Collections;

public abstract class AbstractQingWebSocket {

    protected void onRequestMessage(QingContext context, String identifyType, String message) {
        IServerMessageSender sender = createServerMessageSender(identifyType);
        try {
            ClientMessageHandler.handle(context, sender, Collections.singletonList(AbstractClientMessage.edcode(message)));
        } finally {
            sender.close();
        }
    }

    protected abstract IServerMessageSender createServerMessageSender(String identifyType);
}
