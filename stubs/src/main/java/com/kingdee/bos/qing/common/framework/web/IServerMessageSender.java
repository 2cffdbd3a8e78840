// Stand-in for the analysis framework's outlet of server messages; close() sends what is held.
package com.kingdee.bos.qing.common.framework.web;

import com.kingdee.bos.qing.common.framework.model.server.AbstractServerMessage;

import java.util.Collection;

public interface IServerMessageSender {

    void sendMessage(AbstractServerMessage message);

    void sendMessage(Collection<? extends AbstractServerMessage> messages);

    void close();
}
