// 替身：代替框架 common 模块的 Redis 模板。
package com.gitee.solbetix.common.redis.callback;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Redis 连接模板.
 */
public class RedisTemplate {

  private final JedisPool jedisPool;

  public RedisTemplate(JedisPool jedisPool) {
    this.jedisPool = jedisPool;
  }

  public Jedis getResource() {
    return jedisPool.getResource();
  }
}
