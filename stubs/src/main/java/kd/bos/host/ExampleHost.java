// Stand-in for the host platform, which is not rebuilt: embedded Jetty on the port of the system
// property port (8080 by default). GET /login?userId=... signs a user in (the other session
// attributes may be given too) and sets the session cookie; /qinganalysis/NAME.do calls
// QingSharedAction.doNAME with the RequestContext of the caller's session (user -1 without one);
// /msgwebsocket?identifyType=... hands the connection, with the session of its cookie, to
// QingWebSockerListener. The micro-service stand-ins are registered at start.
package kd.bos.host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.msgjet.websocket.MsgWebSocket;
import kd.bos.msgjet.websocket.WebSocketObject;
import kd.bos.mservice.qing.QingLicenseService;
import kd.bos.mservice.qing.QingPermissionService;
import kd.bos.mservice.qing.QingService;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionKeys;
import kd.bos.web.qing.QingSharedAction;
import kd.bos.web.qing.QingWebSockerListener;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public class ExampleHost {
    private static final Logger LOGGER = Logger.getLogger(ExampleHost.class.getName());
    private static final String[] SESSION_KEYS = {"tenantId", "userId", "requestId", "client", "userType", "uid",
            "userName", "userOpenId", "orgId", "accountId"};
    private static final Pattern ACTION_PATH = Pattern.compile("/qinganalysis/(\\w+)\\.do");

    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("port", 8080)).join();
    }

    /**
     * Starts on localhost at the port (0 for a free one) and points UrlService at it.
     */
    public static Server start(int port) throws Exception {
        registerServices();
        QingSharedAction action = new QingSharedAction();
        QingWebSockerListener listener = new QingWebSockerListener();
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                serve(action, request, response);
            }
        }), "/");
        context.addServlet(new ServletHolder(new WebSocketServlet() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                factory.setCreator((request, response) -> new Connection(listener,
                        request.getHttpServletRequest().getParameter("identifyType"),
                        sessionIdOf(request.getHttpServletRequest().getCookies())));
            }
        }), "/msgwebsocket");
        Server server = new Server(new InetSocketAddress("localhost", port));
        server.setHandler(context);
        server.start();
        int localPort = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        System.setProperty("domain.contextUrl", "http://localhost:" + localPort + "/");
        LOGGER.info("example host at http://localhost:" + localPort + "/");
        return server;
    }

    public static void registerServices() {
        QingLicenseService licenseService = new QingLicenseService();
        for (String appId : new String[] {"qing", "qing_rpt", "qing_modeler", "qing_dw"}) {
            DispatchServiceHelper.register(appId, "QingService", new QingService());
            DispatchServiceHelper.register(appId, "QingLicenseService", licenseService);
        }
        QingPermissionService permissionService = new QingPermissionService();
        DispatchServiceHelper.register("qing_modeler", "QingModelerService", permissionService);
        DispatchServiceHelper.register("qing_dw", "QingDwService", permissionService);
    }

    private static void serve(QingSharedAction action, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        if ("/login".equals(request.getRequestURI())) {
            signIn(request, response);
            return;
        }
        Matcher matcher = ACTION_PATH.matcher(request.getRequestURI());
        Method method;
        try {
            if (!matcher.matches()) {
                throw new NoSuchMethodException(request.getRequestURI());
            }
            String name = matcher.group(1);
            method = QingSharedAction.class.getMethod("do" + Character.toUpperCase(name.charAt(0))
                    + name.substring(1), HttpServletRequest.class, HttpServletResponse.class);
        } catch (NoSuchMethodException e) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String sessionId = sessionIdOf(request.getCookies());
        Map<String, String> attributes = SessionDAOFactory.getSessionDAO(sessionId).getAttributesAsMap(SESSION_KEYS);
        String userId = attributes.get("userId");
        RequestContext requestContext = RequestContext.create();
        requestContext.setUserId(userId == null ? "-1" : userId);
        requestContext.setUserName(attributes.get("userName"));
        requestContext.setTenantId(attributes.get("tenantId"));
        requestContext.setAccountId(attributes.get("accountId"));
        requestContext.setGlobalSessionId(userId == null ? null : sessionId);
        try {
            method.invoke(action, request, response);
        } catch (ReflectiveOperationException e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            LOGGER.log(Level.WARNING, request.getRequestURI(), cause);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(cause));
        }
    }

    /**
     * The sign-in stand-in: a new session for the user given, tenant, account and org 1 unless given.
     */
    private static void signIn(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, String> attributes = new HashMap<String, String>();
        for (String key : SESSION_KEYS) {
            attributes.put(key, request.getParameter(key));
        }
        if (attributes.get("userId") == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "userId is required");
            return;
        }
        attributes.putIfAbsent("tenantId", "tenant");
        attributes.putIfAbsent("accountId", "account");
        attributes.putIfAbsent("orgId", "1");
        attributes.putIfAbsent("userName", attributes.get("userId"));
        String sessionId = UUID.randomUUID().toString();
        SessionDAOFactory.getSessionDAO(sessionId).setAttributes(attributes);
        Cookie cookie = new Cookie(SessionKeys.getGlobalCookieSessionkey(attributes.get("tenantId"),
                attributes.get("accountId")), sessionId);
        cookie.setPath("/");
        response.addCookie(cookie);
        response.getWriter().write(sessionId);
    }

    private static String sessionIdOf(Cookie[] cookies) {
        for (Cookie cookie : cookies == null ? new Cookie[0] : cookies) {
            if (cookie.getName().startsWith(SessionKeys.PREFIX)) {
                return cookie.getValue();
            }
        }
        return null;
    }

    private static class Connection extends WebSocketAdapter {
        private final QingWebSockerListener listener;
        private final WebSocketObject webSocketObject;

        Connection(QingWebSockerListener listener, String identifyType, String sessionId) {
            this.listener = listener;
            this.webSocketObject = new WebSocketObject(identifyType, sessionId, this::push);
        }

        private void push(String message) {
            try {
                if (isConnected()) {
                    getRemote().sendString(message);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void onWebSocketConnect(Session session) {
            super.onWebSocketConnect(session);
            MsgWebSocket.open(webSocketObject);
            listener.onConnect(webSocketObject);
        }

        @Override
        public void onWebSocketText(String message) {
            listener.onMessage(webSocketObject, message);
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            MsgWebSocket.close(webSocketObject);
            listener.onClose(webSocketObject);
            super.onWebSocketClose(statusCode, reason);
        }
    }
}
