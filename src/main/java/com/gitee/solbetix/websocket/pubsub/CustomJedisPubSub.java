/*
 * Turns Jedis binary pub/sub callbacks into a string channel name and a deserialized Serializable
 * message, which subclasses handle in the abstract onMessage.
 */
package com.gitee.solbetix.websocket.pubsub;

import com.gitee.solbetix.common.utils.SerializationUtil;

import java.io.Serializable;

import redis.clients.jedis.BinaryJedisPubSub;

public abstract class CustomJedisPubSub extends BinaryJedisPubSub {

  /**
   * 处理Redis 订阅消息.
   */
  @Override
  public void onMessage(byte[] channel, byte[] message) {
    super.onMessage(channel, message);
    // The channel bytes are decoded with the platform default charset, which matches how the
    // publisher encodes the channel name with getBytes.
    onMessage(new String(channel), (Serializable) SerializationUtil.deserialize(message));
  }

  public abstract void onMessage(String channel, Serializable message);
}
