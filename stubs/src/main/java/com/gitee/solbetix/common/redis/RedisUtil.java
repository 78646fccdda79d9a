// 替身：代替框架 common 模块的 Redis 工具及其 CDI 生产者。
package com.gitee.solbetix.common.redis;

import com.gitee.solbetix.common.redis.callback.RedisTemplate;

import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.inject.Produces;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import redis.clients.jedis.JedisPool;

/**
 * Redis 工具.
 */
@Dependent
public class RedisUtil {

  public static JedisPool getJedisPool(RedisProps props) {
    return new JedisPool(props.getHost(), props.getPort());
  }

  /**
   * 按系统属性配置的单例RedisTemplate.
   */
  @Produces
  @Singleton
  @Named("redisTemplate")
  public static RedisTemplate redisTemplate() {
    return new RedisTemplate(getJedisPool(new RedisProps()));
  }
}
