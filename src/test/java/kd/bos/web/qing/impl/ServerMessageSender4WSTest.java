/*
 * Tests the batching of ServerMessageSender4WS against a registered MsgWebSocket connection whose
 * push callback records every pushed string. Each pushed string is one batch, and unzip turns it
 * back into its list of messages; WebJobsTest uses unzip too. The first test shows that a lone
 * message is held until close, and that six messages go out as a batch of five and then one on
 * close. The second blocks a push inside the callback while another thread keeps sending, and
 * checks that none of the 6 + 10 messages is lost.
 */
package kd.bos.web.qing.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.kingdee.bos.qing.common.framework.model.server.ServerWebsocketIsReadyMessage;
import com.kingdee.bos.qing.util.IOUtil;
import com.kingdee.bos.qing.util.JsonUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import kd.bos.msgjet.websocket.MsgWebSocket;
import kd.bos.msgjet.websocket.WebSocketObject;

import org.junit.Test;

public class ServerMessageSender4WSTest {

    @Test
    public void firstMessageWaitsForCloseAndSixGoOutAsFiveAndOne() throws IOException {
        List<String> pushed = new CopyOnWriteArrayList<String>();
        // The connection's identify type must match the sender's; each call of the callback is one
        // pushed batch.
        WebSocketObject connection = new WebSocketObject("QING_BATCH", "s", pushed::add);
        // Closed in finally so the identify type does not stay registered for other tests.
        MsgWebSocket.open(connection);
        try {
            ServerMessageSender4WS sender = new ServerMessageSender4WS("QING_BATCH");
            sender.sendMessage(new ServerWebsocketIsReadyMessage());
            // Nothing is pushed after the first message; it goes out only when close is called.
            assertTrue(pushed.isEmpty());
            sender.close();
            assertEquals(1, unzip(pushed.remove(0)).size());

            // A new sender on the same connection, so the count of pushes continues from the first
            // part.
            sender = new ServerMessageSender4WS("QING_BATCH");
            for (int i = 0; i < 6; i++) {
                sender.sendMessage(new ServerWebsocketIsReadyMessage());
            }
            // The fifth message triggers one push of five, and the sixth waits for close.
            assertEquals(1, pushed.size());
            assertEquals(5, unzip(pushed.get(0)).size());
            sender.close();
            assertEquals(1, unzip(pushed.get(1)).size());
        } finally {
            MsgWebSocket.close(connection);
        }
    }

    @Test
    public void messagesQueueWhileTheLockHolderIsPushing() throws Exception {
        // pushing signals that the holder thread is inside the callback; release lets that push
        // finish. The callback waits at most 5 seconds, so a failing run does not hang.
        CountDownLatch pushing = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // A thread-safe list, because pushes may run on the holder thread and on the main thread.
        List<String> pushed = new CopyOnWriteArrayList<String>();
        WebSocketObject connection = new WebSocketObject("QING_SLOW", "s", message -> {
            pushing.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            pushed.add(message);
        });
        MsgWebSocket.open(connection);
        try {
            ServerMessageSender4WS sender = new ServerMessageSender4WS("QING_SLOW");
            // By the first test, the fifth of these sends starts a push, which blocks in the
            // callback.
            Thread holder = new Thread(() -> {
                for (int i = 0; i < 6; i++) {
                    sender.sendMessage(new ServerWebsocketIsReadyMessage());
                }
            });
            holder.start();
            // The ten sends below start only once a push is under way.
            assertTrue(pushing.await(5, TimeUnit.SECONDS));
            // These sends happen while the holder is blocked in the callback.
            for (int i = 0; i < 10; i++) {
                sender.sendMessage(new ServerWebsocketIsReadyMessage());
            }
            release.countDown();
            holder.join(5000);
            // close pushes whatever is still queued.
            sender.close();
            int count = 0;
            for (String batch : pushed) {
                count += unzip(batch).size();
            }
            // 6 + 10 = 16, however the messages were split into batches.
            assertEquals(16, count);
        } finally {
            MsgWebSocket.close(connection);
        }
    }

    /**
     * The messages of one pushed batch: Base64 of a gzipped JSON array.
     */
    public static List<?> unzip(String pushed) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A null batch makes the Base64 decoder throw, and so does a string that is not valid
        // Base64.
        IOUtil.copy(new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(pushed))), out);
        return JsonUtil.decodeFromString(new String(out.toByteArray(), StandardCharsets.UTF_8), List.class);
    }
}
