/*
 * Publishes serialized messages to a single Redis cluster channel and keeps a background
 * subscription to that channel alive with retries. The Redis client is looked up from CDI on every
 * call.
 */
package com.gitee.solbetix.websocket.pubsub;

import com.gitee.solbetix.websocket.Constant;

import jakarta.enterprise.inject.spi.CDI;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * WebSocket 集群消息订阅管理类.
 */
public class PubSubHandle {

  //集群消息通道名.
  private static final String WS_BROADCAST_CHANNEL = "ws:cluster:broadcast";
  //日志.
  private static Log log = LogFactory.getLog(PubSubHandle.class);

  /**
   * 获取RedisPubSubImpl.
   */
  public static RedisPubSubImpl getRedisPubSub() {
    // RedisPubSubImpl is @Dependent, so each lookup yields a new instance.
    return CDI.current().select(RedisPubSubImpl.class).get();
  }

  /**
   * 发送Redis发布订阅消息.
   */
  public static long publish(Serializable message) {
    log.info("发送给Redis消息:" + WS_BROADCAST_CHANNEL);
    return getRedisPubSub().publish(WS_BROADCAST_CHANNEL, message);
  }

  /**
   * 订阅集群消息通道（支持自动重试）.
   */
  public static void subscribe() {
    // The loop ends only when the thread is interrupted during the retry wait. If the blocking
    // subscribe returns normally, that subscriber is closed and a new one subscribes at once. If
    // it throws, the thread waits Constant.RETRY_DELAY seconds first. retryCount is never reset.
    new Thread(() -> {
      int retryCount = 0;
      while (true) {
        try {
          // 订阅返回后重新订阅
          try (CustomRedisSubscriber subscriber = new CustomRedisSubscriber()) {
            // 尝试订阅Redis频道
            log.info("Redis 订阅成功:" + WS_BROADCAST_CHANNEL);
            getRedisPubSub().subscribe(subscriber, WS_BROADCAST_CHANNEL);
          }
        } catch (Exception e) {
          log.error("订阅者异常：" + e.getMessage(), e);
          retryCount++;
          try {
            // 等待一段时间后重试
            log.info("尝试重新订阅Redis频道第" + retryCount + "次");
            TimeUnit.SECONDS.sleep(Constant.RETRY_DELAY);
          } catch (InterruptedException ie) {
            // 恢复中断状态
            Thread.currentThread().interrupt();
            break;
          }
        }
      }
    }
    ).start();
  }
}
