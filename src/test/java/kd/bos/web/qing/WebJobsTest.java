/*
 * Runs the example host on a free port and drives its qinganalysis endpoints and message websocket
 * over real HTTP. startHost logs in once and keeps the session cookie, and every request and
 * websocket upgrade below sends it. open never follows redirects, so tests read the Location
 * header and then request that URL themselves. text requires status 200 and reads the body as
 * UTF-8, and data takes the "data" list out of a JSON answer. connect and next drive the websocket
 * and decode its pushed batches with ServerMessageSender4WSTest.unzip. Setting
 * qing.api.test.enable turns on the API-test endpoints, and it is cleared after each test.
 */
package kd.bos.web.qing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.kingdee.bos.qing.util.IOUtil;
import com.kingdee.bos.qing.util.JsonUtil;
import com.kingdee.bos.qing.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.host.ExampleHost;
import kd.bos.web.qing.impl.ServerMessageSender4WSTest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 2 to 9 through the example host, signed in as user 1001.
 */
public class WebJobsTest {
    /**
     * One sync call. Polling and the websocket take it Base64-encoded, while apiTestPolling takes
     * it as plain JSON; the callID c1 comes back in the reply.
     */
    private static final String CALL = "{\"appID\":\"qing\",\"methodName\":\"loadData\",\"callID\":\"c1\"}";
    private static Server server;
    private static String base;
    private static String cookie;

    @BeforeClass
    public static void startHost() throws Exception {
        // Port 0 lets the host take a free port. Its URL is then read from domain.contextUrl and
        // joined directly to relative paths, so it has to end with a slash.
        server = ExampleHost.start(0);
        base = System.getProperty("domain.contextUrl");
        // Only the name=value part before the first ";" is kept, to be sent as the Cookie header
        // on every later request.
        cookie = open("login?userId=1001", null).getHeaderField("Set-Cookie").split(";")[0];
    }

    @AfterClass
    public static void stopHost() throws Exception {
        server.stop();
    }

    @After
    public void closeApiTest() {
        System.clearProperty("qing.api.test.enable");
    }

    @Test
    public void pollingAnswersEachCallWithItsResultOrError() throws IOException {
        // The second call names an app "none", so it fails; both calls go as one JSON array of
        // Base64 strings.
        String failing = StringUtils.encodeToBase64String("{\"appID\":\"none\",\"methodName\":\"x\"}");
        List<Map<String, Object>> replies = data(open("qinganalysis/polling.do",
                "[\"" + StringUtils.encodeToBase64String(CALL) + "\",\"" + failing + "\"]"));
        // Replies come in request order. The first holds a result that carries the user 1001 taken
        // from the cookie, while the failing call only gets a reply of type "error".
        assertTrue(replies.get(0).get("result").toString().contains("\"userId\":\"1001\""));
        assertTrue(replies.get(0).get("result").toString().contains("loadData"));
        assertEquals("error", replies.get(1).get("type"));
    }

    @Test
    public void apiTestPollingTakesPlainJsonUnlessDisabled() throws IOException {
        // Without the property the endpoint answers 500; with it, the plain JSON call is answered
        // and its callID echoed.
        assertEquals(500, open("qinganalysis/apiTestPolling.do", "[" + CALL + "]").getResponseCode());
        System.setProperty("qing.api.test.enable", "true");
        List<Map<String, Object>> replies = data(open("qinganalysis/apiTestPolling.do", "[" + CALL + "]"));
        assertEquals("c1", replies.get(0).get("callID"));
        assertTrue(replies.get(0).get("result").toString().contains("loadData"));
    }

    @Test
    public void websocketSaysReadyAndAnswersEachMessage() throws Exception {
        WebSocketClient client = new WebSocketClient();
        client.start();
        try {
            // With the login cookie and a known identify type, the ready message arrives first and
            // then the answer to the call sent on connect.
            BlockingQueue<String> known = connect(client, "QING_KNOWN", cookie);
            assertTrue(next(known).contains("websocketIsReady"));
            assertTrue(next(known).contains("loadData"));

            // An unknown session cookie still gets the ready message, but the call gets no answer
            // within a second.
            BlockingQueue<String> unknown = connect(client, "QING_UNKNOWN", "KERPSESSIONIDx=unknown");
            assertTrue(next(unknown).contains("websocketIsReady"));
            assertNull(unknown.poll(1, TimeUnit.SECONDS));
        } finally {
            client.stop();
        }
    }

    @Test
    public void remoteProxyCarriesEveryParameterButPath() throws IOException {
        // The redirect keeps theme=dark but drops the path parameter and its value; following it
        // gives the remote proxy page.
        String location = open("qinganalysis/remoteProxy.do?path=elsewhere&theme=dark", null).getHeaderField("Location");
        assertTrue(location.contains("theme=dark"));
        assertFalse(location.contains("elsewhere"));
        assertTrue(text(open(location, null)).contains("<title>Remote proxy</title>"));
    }

    @Test
    public void dppMonitorEntranceLeadsToItsPage() throws IOException {
        String location = open("qinganalysis/dppMonitorEntrance.do", null).getHeaderField("Location");
        assertTrue(text(open(location, null)).contains("DPP cluster monitor"));
    }

    @Test
    public void errorEntranceDecodesTheMessage() throws IOException {
        // The message is URL-encoded, then Base64-encoded, then URL-encoded again for the query.
        // The Location must carry it back in its once-URL-encoded form, where the space and "&"
        // stay escaped and so cannot split the query.
        String message = StringUtils.encodeToBase64String(URLEncoder.encode("磁盘 已满&", "UTF-8"));
        String location = open("qinganalysis/errorEntrance.do?errorCode=42&errorMessage="
                + URLEncoder.encode(message, "UTF-8"), null).getHeaderField("Location");
        assertTrue(location.contains("errorCode=42&errorMessage=" + URLEncoder.encode("磁盘 已满&", "UTF-8")));
        assertTrue(text(open(location, null)).contains("<title>Error</title>"));
    }

    @Test
    public void safetyUrlRefusesAnAppIdOutsideItsFolder() throws IOException {
        // "..%2Fqing" arrives as "../qing", which would leave the app folder. The redirect keeps
        // targetURL and adds the form-encoded errorMessage "invalid appID".
        String location = open("qinganalysis/safetyUrl.do?targetURL=error.html&appID=..%2Fqing", null)
                .getHeaderField("Location");
        assertTrue(location.contains("targetURL=error.html"));
        assertTrue(location.contains("errorMessage=invalid+appID"));
    }

    @Test
    public void apiTestIsRefusedUnlessEnabled() throws IOException {
        // The answer's data.call echoes the remoteMethod given in params as methodName. The
        // endpoint answers 500 until qing.api.test.enable is set.
        String body = "{\"serviceType\":\"S\",\"params\":[{\"remoteMethod\":\"loadData\"}]}";
        assertEquals(500, open("qinganalysis/apiTest.do", body).getResponseCode());
        System.setProperty("qing.api.test.enable", "true");
        Map<?, ?> answer = JsonUtil.decodeFromString(text(open("qinganalysis/apiTest.do", body)), Map.class);
        assertEquals("loadData", ((Map<?, ?>) ((Map<?, ?>) answer.get("data")).get("call")).get("methodName"));
    }

    /**
     * The handler queues every text frame. The URL swaps http for ws, which also turns https into
     * wss. The handshake gets 5 seconds. The Base64 call is sent right after connecting, so the
     * queue receives the ready message first and the answer second.
     */
    private static BlockingQueue<String> connect(WebSocketClient client, String identifyType, String cookie)
            throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        ClientUpgradeRequest request = new ClientUpgradeRequest();
        request.setHeader("Cookie", cookie);
        Session session = client.connect(new WebSocketAdapter() {
            @Override
            public void onWebSocketText(String message) {
                received.add(message);
            }
        }, URI.create(base.replace("http", "ws") + "msgwebsocket?identifyType=" + identifyType), request)
                .get(5, TimeUnit.SECONDS);
        session.getRemote().sendString(StringUtils.encodeToBase64String(CALL));
        return received;
    }

    private static String next(BlockingQueue<String> received) throws Exception {
        // A timeout gives null, and Base64 decoding of null throws, which fails the test.
        // Otherwise the unzipped batch is re-encoded as JSON so callers can check it with
        // contains.
        String message = received.poll(5, TimeUnit.SECONDS);
        return JsonUtil.encodeToString(ServerMessageSender4WSTest.unzip(message));
    }

    private static HttpURLConnection open(String url, String body) throws IOException {
        // Absolute URLs, such as a Location header, are used as given, and any other path is
        // joined to base.
        HttpURLConnection connection = (HttpURLConnection) new URL(url.startsWith("http") ? url : base + url)
                .openConnection();
        // Redirects are not followed, so the Location header can be read.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Cookie", cookie);
        if (body != null) {
            // Writing a body makes HttpURLConnection send a POST; the request goes out only once
            // the response is read.
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    private static String text(HttpURLConnection connection) throws IOException {
        // Any redirect or error status fails here before the body is read.
        assertEquals(200, connection.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IOUtil.copy(connection.getInputStream(), out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> data(HttpURLConnection connection) throws IOException {
        // The answer is a JSON object whose "data" entry is the list of replies, one map per call.
        return (List<Map<String, Object>>) JsonUtil.decodeFromString(text(connection), Map.class).get("data");
    }
}
