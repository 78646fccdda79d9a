/*
 * Wraps a RedisTemplate's Jedis connections to publish serialized messages and to run blocking
 * binary subscriptions. The template comes either from CDI injection or from a pool built from
 * RedisProps.
 */
package com.gitee.solbetix.websocket.pubsub;

import com.gitee.solbetix.common.redis.RedisProps;
import com.gitee.solbetix.common.redis.RedisUtil;
import com.gitee.solbetix.common.redis.callback.RedisTemplate;
import com.gitee.solbetix.common.utils.SerializationUtil;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.Serializable;

import redis.clients.jedis.BinaryJedisPubSub;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Redis 发布订阅.
 */
@Dependent
public class RedisPubSubImpl {

  @Inject
  @Named
  private RedisTemplate redisTemplate;

  public RedisPubSubImpl() {
  }

  /**
   * Redis 初始化加载配置.
   */
  public RedisPubSubImpl(RedisProps redisProps) {
    JedisPool jedisPool = RedisUtil.getJedisPool(redisProps);
    this.redisTemplate = new RedisTemplate(jedisPool);
  }

  public RedisTemplate getRedisTemplate() {
    return redisTemplate;
  }

  /**
   * 发布消息.
   */
  public long publish(String channel, Serializable message) {
    try (Jedis jedis = getRedisTemplate().getResource()) {
      // Returns the number of subscribers Redis delivered to. The channel name is encoded with the
      // platform default charset, the same way subscribe encodes it.
      return jedis.publish(channel.getBytes(), SerializationUtil.serialize(message));
    }
  }

  /**
   * Redis的消息订阅.
   */
  public void subscribe(BinaryJedisPubSub jedisPubSub, String... channels) {
    // jedis.subscribe blocks this thread until the listener is unsubscribed or the connection
    // fails, and it holds the borrowed connection the whole time. When no channels are given, the
    // connection is returned at once.
    try (Jedis jedis = getRedisTemplate().getResource()) {
      if (channels == null || channels.length == 0) {
        return;
      }
      byte[][] byteChannels = new byte[channels.length][];
      for (int i = 0; i < channels.length; i++) {
        byteChannels[i] = channels[i].getBytes();
      }
      jedis.subscribe(jedisPubSub, byteChannels);
    }
  }

}
