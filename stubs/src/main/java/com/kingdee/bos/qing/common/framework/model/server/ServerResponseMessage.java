// Stand-in for the analysis framework's answer to one client call: its result, or its error.
package com.kingdee.bos.qing.common.framework.model.server;

import com.kingdee.bos.qing.common.exception.AbstractQingException;
import com.kingdee.bos.qing.common.framework.model.QingServiceSyncDispatcherModel;

public class ServerResponseMessage extends AbstractServerMessage {
    private final String callID;
    private final String clientID;
    private final long orderID;
    private String result;
    private Integer errorCode;
    private String errorMessage;

    private ServerResponseMessage(String type, QingServiceSyncDispatcherModel call) {
        super(type);
        this.callID = call.getCallID();
        this.clientID = call.getClientID();
        this.orderID = call.getOrderID();
    }

    public static ServerResponseMessage success(QingServiceSyncDispatcherModel call, String result) {
        ServerResponseMessage message = new ServerResponseMessage("response", call);
        message.result = result;
        return message;
    }

    public static ServerResponseMessage error(QingServiceSyncDispatcherModel call, Throwable e) {
        ServerResponseMessage message = new ServerResponseMessage("error", call);
        if (e instanceof AbstractQingException) {
            message.errorCode = ((AbstractQingException) e).getErrorCode();
        }
        message.errorMessage = e.getMessage();
        return message;
    }
}
