/*
 * Batches server messages for one identify type and pushes each batch as a zipped JSON array. The
 * caller that wins tryLock flushes the queue in batches of five. It does so when more than five
 * messages wait or more than 100 ms have passed since the last lock holder finished. Otherwise the
 * messages wait for a later call or for close().
 */
package kd.bos.web.qing.impl;

import com.kingdee.bos.qing.common.framework.model.AbstractMessage;
import com.kingdee.bos.qing.common.framework.model.server.AbstractServerMessage;
import com.kingdee.bos.qing.common.framework.web.IServerMessageSender;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.msgjet.websocket.MsgWebSocket;

public class ServerMessageSender4WS implements IServerMessageSender {

    /**
     * Pending messages; unbounded, so add never fails while the lock holder is busy sending.
     */
    private LinkedBlockingQueue<AbstractServerMessage> queue = new LinkedBlockingQueue<AbstractServerMessage>();
    private String identifyType;
    private Lock lock = new ReentrantLock();
    /**
     * 上次完成消息发送时间
     */
    private long lastSendTime = 0;

    public ServerMessageSender4WS(String identifyType) {
        this.identifyType = identifyType;
    }

    public void sendMessage(AbstractServerMessage message) {
        queue.add(message);

        // Callers that lose tryLock return at once and leave their message for the lock holder or
        // a later call.
        if (lock.tryLock()) {
            // 获取锁后，每批消息发送数量
            int batchSendCount = 5;
            long now = System.currentTimeMillis();
            try {
                // 若距上次发送超过100ms，则立即执行发送
                boolean isSend = lastSendTime != 0 && (now - lastSendTime > 100);
                // 若消息超过5条或本次应发送，则将消息队列合并发送，直到队列为空
                do {
                    // Examples. On the very first call lastSendTime is 0, so one message is held.
                    // A call more than 100 ms after the previous lock holder sends even one
                    // message. Six queued messages go out as five, then one.
                    if (queue.size() <= 5 && !isSend) {
                        break;
                    }
                    send(batchSendCount);
                    now = System.currentTimeMillis();
                } while (queue.size() != 0);
                // 记录每批发送完毕时间
                lastSendTime = now;
            } finally {
                lock.unlock();
            }
        }
    }

    @Override
    public void sendMessage(Collection<? extends AbstractServerMessage> serverMessages) {
        for (AbstractServerMessage m : serverMessages) {
            sendMessage(m);
        }
    }


    /**
     * Drains up to maxElement messages, or all of them when maxElement is zero or less, into one
     * array such as [a,b,c]. Null entries are skipped, and nothing is sent when the array would be
     * empty (length 2).
     */
    private void send(int maxElement) {
        List<AbstractServerMessage> result = new ArrayList<AbstractServerMessage>(5);
        StringBuilder json = new StringBuilder();

        if (maxElement > 0) {
            queue.drainTo(result, maxElement);
        } else {
            queue.drainTo(result);
        }

        boolean isFirst = true;
        json.append("[");
        for (AbstractServerMessage oneMessage : result) {
            if (oneMessage == null) {
                continue;
            }
            if (isFirst) {
                isFirst = false;
            } else {
                json.append(",");
            }
            json.append(oneMessage.toJson());
        }
        json.append("]");
        if(json.length() > 2) {
            // 发送消息
            MsgWebSocket.sendMessage(identifyType, AbstractMessage.zip(json.toString()));
        }
    }

    public void close() {
        try {
            lock.lock();
            while (queue.size() > 0) {
                // Unlike sendMessage, this takes the lock blocking and ignores the timing, so
                // every queued message is flushed.
                send(5);
            }
        } finally {
            lock.unlock();
        }
    }
}
