// Stand-in for the analysis framework's client message: one service call, sent as Base64 JSON.
package com.kingdee.bos.qing.common.framework.model.client;

import com.kingdee.bos.qing.common.framework.model.AbstractMessage;
import com.kingdee.bos.qing.common.framework.model.QingServiceSyncDispatcherModel;
import com.kingdee.bos.qing.util.JsonUtil;
import com.kingdee.bos.qing.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractClientMessage extends AbstractMessage {
    private String appID;
    private String serviceType;
    private String methodName;
    private List<Object> params = new ArrayList<Object>();
    private long orderID;
    private String clientID;
    private String callID;

    public static AbstractClientMessage edcode(String base64Json) {
        return JsonUtil.decodeFromString(StringUtils.decodeBase64ToString(base64Json), ClientCallMessage.class);
    }

    public QingServiceSyncDispatcherModel toDispatcherModel() {
        QingServiceSyncDispatcherModel model = new QingServiceSyncDispatcherModel();
        model.setAppID(appID);
        model.setServiceType(serviceType);
        model.setMethodName(methodName);
        model.setParameters(params.toArray());
        model.setOrderID(orderID);
        model.setClientID(clientID);
        model.setCallID(callID);
        return model;
    }

    private static class ClientCallMessage extends AbstractClientMessage {
    }
}
