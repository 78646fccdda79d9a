// 替身：代替框架 common 模块的 Redis 分布式锁。
package com.gitee.solbetix.common.lock;

import com.gitee.solbetix.common.redis.callback.RedisTemplate;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

/**
 * 分布式锁.
 */
@ApplicationScoped
public class DistributedLock {

  @Inject
  @Named("redisTemplate")
  RedisTemplate redisTemplate;

  /**
   * 加锁, 到期自动释放.
   *
   * @return 是否加锁成功
   */
  public boolean lock(String key, int seconds) {
    try (Jedis jedis = redisTemplate.getResource()) {
      return "OK".equals(jedis.set("lock:" + key, "1", SetParams.setParams().nx().ex(seconds)));
    }
  }
}
