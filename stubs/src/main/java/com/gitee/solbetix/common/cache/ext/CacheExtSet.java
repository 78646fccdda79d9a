// 替身：代替框架 common 模块的集合缓存接口（Redis 集合语义），仅含本项目调用的成员。
package com.gitee.solbetix.common.cache.ext;

import java.util.Set;

/**
 * 值为集合的缓存.
 */
public interface CacheExtSet<K, V> {

  /**
   * 加入集合成员, 并续期.
   *
   * @param expirySeconds 失效秒数
   */
  void sadd(K key, int expirySeconds, V... values);

  /**
   * 移除集合成员, 集合为空时移除键.
   */
  void srem(K key, V... values);

  /**
   * 集合成员.
   *
   * @return 无此键时为null
   */
  Set<V> smembers(K key);

  Set<K> keySet();

  void remove(K key);
}
