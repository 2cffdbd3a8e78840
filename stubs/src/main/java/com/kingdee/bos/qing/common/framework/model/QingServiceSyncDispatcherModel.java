// Stand-in for the analysis framework's model of one synchronous service call.
package com.kingdee.bos.qing.common.framework.model;

public class QingServiceSyncDispatcherModel {
    private String appID;
    private String serviceType;
    private String methodName;
    private Object[] parameters;
    private long orderID;
    private String clientID;
    private String callID;

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setParameters(Object[] parameters) {
        this.parameters = parameters;
    }

    public long getOrderID() {
        return orderID;
    }

    public void setOrderID(long orderID) {
        this.orderID = orderID;
    }

    public String getClientID() {
        return clientID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public String getCallID() {
        return callID;
    }

    public void setCallID(String callID) {
        this.callID = callID;
    }
}
