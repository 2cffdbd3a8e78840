// Stand-in for the analysis framework's handler of client messages: each call goes through the
// web request dispatcher, and its result or its error goes back through the sender.
package com.kingdee.bos.qing.common.framework.web;

import com.kingdee.bos.qing.common.context.QingContext;
import com.kingdee.bos.qing.common.framework.model.QingServiceSyncDispatcherModel;
import com.kingdee.bos.qing.common.framework.model.client.AbstractClientMessage;
import com.kingdee.bos.qing.common.framework.model.server.ServerResponseMessage;
import com.kingdee.bos.qing.common.framework.web.dependency.QingWebRequestDispatcher;
import com.kingdee.bos.qing.util.LogUtil;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class ClientMessageHandler {

    public static void handle(QingContext context, IServerMessageSender sender, List<AbstractClientMessage> messages) {
        QingContext.setCurrent(context);
        for (AbstractClientMessage message : messages) {
            QingServiceSyncDispatcherModel model = message.toDispatcherModel();
            try {
                byte[] result = (byte[]) QingWebRequestDispatcher.syncDispatcher(context, model.getAppID(), model);
                sender.sendMessage(ServerResponseMessage.success(model, new String(result, StandardCharsets.UTF_8)));
            } catch (Exception e) {
                LogUtil.error(e);
                sender.sendMessage(ServerResponseMessage.error(model, e));
            }
        }
    }
}
