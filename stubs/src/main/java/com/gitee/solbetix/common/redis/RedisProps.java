// 替身：代替框架 common 模块的 Redis 配置，取系统属性 redis.host、redis.port。
package com.gitee.solbetix.common.redis;

/**
 * Redis 配置.
 */
public class RedisProps {

  private String host = System.getProperty("redis.host", "localhost");

  private int port = Integer.getInteger("redis.port", 6379);

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }
}
