/*
 * Connects the messaging websocket layer to the Qing request framework, but only for connections
 * whose identify type starts with QING. Loading the class runs Qing web-action initialization
 * once. onConnect tells the client the server is ready. Each later message first rebuilds a
 * RequestContext from the stored session and is then passed to the inherited onRequestMessage.
 * Replies go out through a ServerMessageSender4WS bound to the identify type.
 */
package kd.bos.web.qing;

import com.kingdee.bos.qing.common.framework.model.server.ServerWebsocketIsReadyMessage;
import com.kingdee.bos.qing.common.framework.web.IServerMessageSender;
import com.kingdee.bos.qing.common.framework.web.ws.AbstractQingWebSocket;
import com.kingdee.bos.qing.common.init.QingInitializeHelper;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.mservice.qingshared.common.context.QingIntegratedContext;
import kd.bos.msgjet.websocket.MsgWebSocket;
import kd.bos.msgjet.websocket.WebSocketListener;
import kd.bos.msgjet.websocket.WebSocketObject;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.web.qing.impl.ServerMessageSender4WS;

public class QingWebSockerListener extends AbstractQingWebSocket implements WebSocketListener {

    static {
        // 初始化WebActions相关
        QingInitializeHelper.initializeOnStart();
    }

    /**
     * Connections with a null or non-QING identify type get no ready message.
     */
    public void onConnect(WebSocketObject webSocketObject) {
        String identifyType = webSocketObject.getIdentifyType();
        if (identifyType != null && identifyType.startsWith("QING")) {
            MsgWebSocket.sendMessage(identifyType, ServerWebsocketIsReadyMessage.createEncodeMessage());
        }
    }

    /**
     * Copies ten attributes of the stored session into a newly created RequestContext with a
     * single lookup. A fresh trace id is generated on every call, so each websocket message
     * carries its own trace.
     */
    private void initRequestContext(final String sessionId) {
        SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);

        Map<String, String> sessionInfo = sessionDAO.getAttributesAsMap(new String[] {"tenantId", "userId", "requestId",
                "client", "userType", "uid", "userName", "userOpenId", "orgId", "accountId"});
        final String userId = sessionInfo.get("userId");
        RequestContext requestContext = RequestContext.create();
        requestContext.setRequestId(sessionInfo.get("requestId"));
        requestContext.setTraceId(TraceIdUtil.createTraceIdString());
        requestContext.setClient(sessionInfo.get("client"));
        requestContext.setAccountId(sessionInfo.get("accountId"));
        requestContext.setUserId(userId);
        requestContext.setUserType(sessionInfo.get("userType"));
        requestContext.setUid(sessionInfo.get("uid"));
        String userOpenId = sessionInfo.get("userOpenId");
        requestContext.setUserOpenId(userOpenId);
        String orgid = sessionInfo.get("orgId");
        // orgId must be present and numeric. Long.parseLong throws NumberFormatException on null
        // or non-numeric text, and that aborts onMessage before the message is handled.
        requestContext.setOrgId(Long.parseLong(orgid));
        String userName = sessionInfo.get("userName");
        requestContext.setUserName(userName);
        requestContext.setTenantId(sessionInfo.get("tenantId"));
        requestContext.setGlobalSessionId(sessionId);
    }

    /**
     * Messages with no session id, or whose identify type is null or lacks the QING prefix, are
     * dropped without any reply.
     */
    public void onMessage(final WebSocketObject webSocketObject, final String message) {
        final String sessionId = webSocketObject.getSessionId();
        if (sessionId != null) {
            final String identifyType = webSocketObject.getIdentifyType();
            if (identifyType != null && identifyType.startsWith("QING")) {
                // 初始化一些RequestContext
                initRequestContext(sessionId);
                QingIntegratedContext qingContext = new QingIntegratedContext();
                // 处理消息
                this.onRequestMessage(qingContext, identifyType, message);
            }
        }
    }


    @Override
    public void onClose(WebSocketObject webSocketObject) {

    }

    /**
     * Each call returns a new sender, so its queue, lock and timing are not shared with other
     * senders.
     */
    @Override
    protected IServerMessageSender createServerMessageSender(String identifyType) {
        return new ServerMessageSender4WS(identifyType);
    }
}
