// 替身：代替框架 common 模块的缓存接口，仅含本项目调用的成员。
package com.gitee.solbetix.common.cache;

import java.util.Collection;
import java.util.Set;

/**
 * 缓存.
 */
public interface Cache<K, V> {

  void put(K key, V value);

  /**
   * 加入缓存, 到期后失效.
   *
   * @param expirySeconds 失效秒数
   */
  void put(K key, V value, int expirySeconds);

  V get(K key);

  /**
   * 移除.
   *
   * @return 原值
   */
  V remove(K key);

  Set<K> keySet();

  Collection<V> values();
}
