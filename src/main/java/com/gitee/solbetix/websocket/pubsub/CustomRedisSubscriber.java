/*
 * Receives channel and point-to-point messages from the Redis cluster channel and delivers them to
 * local WebSocket sessions. Point-to-point messages, and a channel message's copy for its own
 * sender, go out at once in onMessage. Channel messages are also queued per channel in one of
 * three priority caches. A single-thread scheduler runs timeSend every 100 ms; each run picks one
 * cache by elapsed time and sends at most one queued message per channel from it. close stops that
 * scheduler once the subscription ends.
 */
package com.gitee.solbetix.websocket.pubsub;

import com.gitee.solbetix.core.lib.ProtoEnumUtil;
import com.gitee.solbetix.websocket.netty.WebSocketManage;

import java.io.Serializable;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import solbetix.websocket.protobuf.ChannelMsgReq;
import solbetix.websocket.protobuf.ChannelUserMsgReq;
import solbetix.websocket.protobuf.Priority;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 自定义发布订阅.
 */
public class CustomRedisSubscriber extends CustomJedisPubSub implements AutoCloseable {

  private static Log log = LogFactory.getLog(CustomRedisSubscriber.class);

  //定时推送间隔.
  private static final int PUSH_MILLISECONDS = 100;
  //低级消息最大数.
  private static final int LOW_MAX_SIZE = 30;
  //ping心跳 100*302.
  private static final int PING = PUSH_MILLISECONDS * 302;
  //低级消息推送间隔.
  private static final int LOW_INTERVAL = PUSH_MILLISECONDS * 5;
  //中级消息推送间隔.
  private static final int MEDIUM_INTERVAL = PUSH_MILLISECONDS * 3;
  //高级消息推送间隔.
  private static final int HIGH_INTERVAL = PUSH_MILLISECONDS;

  //高级消息列表. 按通道聚合消息.
  private final WebsocketMsgQueue highMsgCache = new WebsocketMsgQueue();
  //中级消息列表. 按通道聚合消息.
  private final WebsocketMsgQueue mediumMsgCache = new WebsocketMsgQueue();
  //低级消息列表. 按通道聚合消息,仅保留最新条.
  private final WebsocketMsgQueue lowMsgCache = new WebsocketMsgQueue();

  //定时计划线程池.
  private final ScheduledExecutorService scheduler =
      Executors.newSingleThreadScheduledExecutor();

  //定时推送的同步锁.
  private final AtomicBoolean sending = new AtomicBoolean(false);

  /**
   * 定时发送消息.
   */
  public CustomRedisSubscriber() {
    // 初始化定时任务：启动定时任务，每隔100毫秒执行一次
    scheduler.scheduleAtFixedRate(() -> timeSend(), 0, PUSH_MILLISECONDS, TimeUnit.MILLISECONDS);
  }

  /**
   * Milliseconds elapsed since the last ping. It grows by 100 per run and is reset to 0 after a
   * ping, and it is only changed while sending is held.
   */
  int interval = 0;

  /**
   * 定时发送消息.
   */
  public void timeSend() {
    // 尝试获取锁，防止重复执行
    if (!sending.compareAndSet(false, true)) {
      // An overlapping call returns before advancing interval, so a tick is never counted twice.
      return;
    }
    interval += PUSH_MILLISECONDS;
    try {
      // The branches are checked in order, so a tick divisible by several intervals serves only
      // the first match. At 1500 the low cache runs and medium and high wait, at 600 medium runs,
      // at 700 high runs, and at 30200 a ping runs and the count restarts.
      if (interval % PING == 0) {
        WebSocketManage.pingSubscribe();
        interval = 0;
      } else if (interval % LOW_INTERVAL == 0) {
        for (ConcurrentLinkedQueue<ChannelMsgReq> messageCache : lowMsgCache.values()) {
          sendChannelMsg(messageCache);
        }
        //每300毫秒执行中级
      } else if (interval % MEDIUM_INTERVAL == 0) {
        for (ConcurrentLinkedQueue<ChannelMsgReq> messageCache : mediumMsgCache.values()) {
          sendChannelMsg(messageCache);
        }
        //每100毫秒执行
      } else if (interval % HIGH_INTERVAL == 0) {
        boolean send = false;
        for (ConcurrentLinkedQueue<ChannelMsgReq> messageCache : highMsgCache.values()) {
          if (sendChannelMsg(messageCache)) {
            send = true;
          }
        }
        // After any high-priority message is sent, the scheduler thread pauses for one second, so
        // the following fixed-rate runs start late.
        if (send) {
          //休息1000ms
          Thread.sleep(1000);
        }
      }
    } catch (Exception ex) {
      log.info("定时发送消息错误!", ex);
    } finally {
      // Released in finally so that an exception or an interrupted sleep cannot block every later
      // tick.
      sending.set(false);
    }
  }

  /**
   * 发送通道的消息.
   *
   * @param messageCache 等待发送的通道消息.
   * @return 是否发送.
   */
  public boolean sendChannelMsg(ConcurrentLinkedQueue<ChannelMsgReq> messageCache) {
    if (messageCache.isEmpty()) {
      return false;
    }
    long startTime = System.nanoTime();
    // Only the oldest message is taken, so a channel with a backlog drains one message per tick of
    // its priority.
    ChannelMsgReq msg = messageCache.poll();
    String channelId = msg.getChannelId();
    Set<String> sessionIds = WebSocketManage.getChannelSession(channelId);
    WebSocketManage.sendMessages(channelId, sessionIds, msg, msg.getSender());
    long costTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
    String priorityName = ProtoEnumUtil.getEnumDisplayName(msg.getPriority());
    StringBuffer tip = new StringBuffer(priorityName + " 通道ID:" + channelId);
    tip.append(",订阅数:" + sessionIds.size());
    tip.append(",剩余条数:" + messageCache.size());
    tip.append(",耗时（毫秒）：" + costTime);
    log.info(tip);
    return true;
  }

  /**
   * 发送用户通道的消息.
   *
   * @param message 等待发送的用户通道消息.
   */
  public void sendUserMessage(ChannelMsgReq message) {
    if (StringUtils.isBlank(message.getSender())) {
      return;
    }
    String userId = message.getSender();
    // The result is the number of messages sent to that user's connections, and a result of 0 is
    // not logged.
    int i = WebSocketManage.sendMessage(userId, message);
    if (i > 0) {
      log.info("发送给用户:" + userId + ", " + i + " 条消息。");
    }
  }

  /**
   * Redis的消息订阅.
   *
   * @param channel Redis通道.
   * @param message 消息.
   */
  @Override
  public void onMessage(String channel, Serializable message) {
    log.info("接收Redis消息: " + channel);
    try {
      if (message instanceof ChannelMsgReq) {
        //群发消息发送给多个通道
        ChannelMsgReq msg = (ChannelMsgReq) message;
        //立即发送给该发送者的所有连接
        sendUserMessage(msg);
        //缓存池推送剩余用户.
        if (Priority.High.equals(msg.getPriority())) {
          // A priority other than High, Medium or Low leaves the message unqueued, so only its
          // sender's connections receive it.
          highMsgCache.add(msg.getChannelId(), msg);
        } else if (Priority.Medium.equals(msg.getPriority())) {
          mediumMsgCache.add(msg.getChannelId(), msg);
        } else if (Priority.Low.equals(msg.getPriority())) {
          // Low priority keeps at most 30 messages per channel. When 30 are already waiting, the
          // oldest is dropped before the new one is added.
          lowMsgCache.add(msg.getChannelId(), msg, LOW_MAX_SIZE);
        }
      } else if (message instanceof ChannelUserMsgReq) {
        //点对点消息
        ChannelUserMsgReq msg = (ChannelUserMsgReq) message;
        int i = WebSocketManage.sendMessage(msg.getReceiver(), msg);
        String displayName = ProtoEnumUtil.getEnumDisplayName(msg.getType());
        if (i > 0) {
          log.info("发送给用户" + msg.getReceiver() + displayName + "消息, " + i + "条。");
        }
      }
    } catch (Exception ex) {
      // Errors are logged rather than thrown, so one bad message does not end the blocking Redis
      // subscription.
      log.error("处理Redis 消息异常!", ex);
    }
  }

  /**
   * 关闭线程池.
   */
  @Override
  public void close() throws Exception {
    // Stops new ticks. A tick that is already running, including its one-second sleep, gets up to
    // one second to finish before it is interrupted.
    scheduler.shutdown();
    try {
      // 等待所有任务完成，但最多等待1秒钟
      if (!scheduler.awaitTermination(1, TimeUnit.SECONDS)) {
        // 如果线程池没有在1秒钟内完成任务，则强制关闭
        scheduler.shutdownNow();
      }
    } catch (InterruptedException e) {
      // 如果等待过程中被中断，则强制关闭线程池
      scheduler.shutdownNow();
      Thread.currentThread().interrupt();
      log.error("关闭定时线程池时被中断", e);
    }
  }

}
