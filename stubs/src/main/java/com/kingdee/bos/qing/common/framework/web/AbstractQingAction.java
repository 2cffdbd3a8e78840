// Stand-in for the analysis framework's base of web actions: polling, safety URLs that lead back
// to a page that the subclass serves, error pages, and JSON answers.
package com.kingdee.bos.qing.common.framework.web;

import com.kingdee.bos.qing.common.context.QingContext;
import com.kingdee.bos.qing.common.exception.AbstractQingException;
import com.kingdee.bos.qing.common.framework.model.client.AbstractClientMessage;
import com.kingdee.bos.qing.common.framework.web.polling.ServerMessageSender4Polling;
import com.kingdee.bos.qing.common.session.IQingSession;
import com.kingdee.bos.qing.common.session.QingSessionUtil;
import com.kingdee.bos.qing.util.IOUtil;
import com.kingdee.bos.qing.util.JsonUtil;
import com.kingdee.bos.qing.util.LogUtil;
import com.kingdee.bos.qing.util.URLUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractQingAction {

    public abstract void doPolling(HttpServletRequest request, HttpServletResponse response) throws IOException;

    protected abstract void dispatcherToUrl(HttpServletRequest request, HttpServletResponse response, String targetUrl)
            throws IOException;

    protected abstract String getQingErrorUrl();

    protected abstract String getQingClosableErrorUrl();

    /**
     * The body is a JSON array of Base64 client messages; the answer holds a reply for each.
     */
    protected void protectedDoPolling(HttpServletRequest request, IQingSession session, QingContext context,
            HttpServletResponse response) throws IOException {
        List<AbstractClientMessage> messages = new ArrayList<AbstractClientMessage>();
        for (Object message : JsonUtil.decodeFromString(getRequestBody(request), List.class)) {
            messages.add(AbstractClientMessage.edcode((String) message));
        }
        QingSessionUtil.setQingSessionImpl(session);
        ServerMessageSender4Polling sender = new ServerMessageSender4Polling(context);
        ClientMessageHandler.handle(context, sender, messages);
        writeSuccessJsonResponse(sender.packMessages(), response, true);
    }

    /**
     * Serves the page that a SafetyURL names; only a plain file name is taken.
     */
    protected void protectedSafetyUrl(HttpServletRequest request, HttpServletResponse response, QingContext context)
            throws IOException {
        String target = request.getParameter(SafetyURL.TARGET);
        if (target == null || target.indexOf('/') >= 0 || target.indexOf('\\') >= 0) {
            throw new IOException("invalid target page: " + target);
        }
        dispatcherToUrl(request, response, target);
    }

    protected void handlerError(HttpServletRequest request, HttpServletResponse response, String errorCode,
            String errorMessage) {
        toErrorPage(response, getQingErrorUrl(), errorCode, errorMessage);
    }

    protected void handlerException(HttpServletRequest request, HttpServletResponse response, Throwable e) {
        LogUtil.error(e);
        toErrorPage(response, getQingErrorUrl(), errorCodeOf(e), e.getMessage());
    }

    protected void handlerExceptionForClosable(HttpServletRequest request, HttpServletResponse response, Throwable e) {
        LogUtil.error(e);
        toErrorPage(response, getQingClosableErrorUrl(), errorCodeOf(e), e.getMessage());
    }

    private static String errorCodeOf(Throwable e) {
        return e instanceof AbstractQingException ? String.valueOf(((AbstractQingException) e).getErrorCode()) : null;
    }

    /**
     * Redirects, relative to the current action, to the framework's own error page.
     */
    private void toErrorPage(HttpServletResponse response, String page, String errorCode, String errorMessage) {
        ISafetyURL url = new SafetyURL(QingContext.getCurrent(), "qing", page, "safetyUrl.do", page);
        url.appendParamToUrl("appID", "qing");
        url.appendParamToUrl("errorCode", errorCode);
        url.appendParamToUrl("errorMessage", errorMessage);
        try {
            url.sendRedirect(response);
        } catch (IOException e) {
            LogUtil.error(e);
        }
    }

    /**
     * Answers {"success":true,"data":...}; data that is not JSON goes in as a JSON string.
     */
    protected void writeSuccessJsonResponse(byte[] data, HttpServletResponse response, boolean isJson)
            throws IOException {
        response.setContentType("application/json;charset=UTF-8");
        String value = new String(data, StandardCharsets.UTF_8);
        OutputStream out = response.getOutputStream();
        out.write(("{\"success\":true,\"data\":" + (isJson ? value : JsonUtil.encodeToString(value)) + "}")
                .getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    protected String getRequestBody(HttpServletRequest request) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        IOUtil.copy(request.getInputStream(), body);
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    protected interface ISafetyURL {

        void appendParamToUrl(String name, String value);

        void sendRedirect(HttpServletResponse response) throws IOException;
    }

    /**
     * An address of the safety URL action that carries the target page and the parameters.
     */
    protected static class SafetyURL implements ISafetyURL {
        static final String TARGET = "targetURL";
        private String url;

        public SafetyURL(QingContext context, String appID, String title, String url, String targetURL) {
            this.url = URLUtil.appendParamToUrl(URLUtil.appendParamToUrl(url, TARGET, targetURL), "title", title);
        }

        public void appendParamToUrl(String name, String value) {
            url = URLUtil.appendParamToUrl(url, name, value);
        }

        public void sendRedirect(HttpServletResponse response) throws IOException {
            response.sendRedirect(url);
        }
    }
}
