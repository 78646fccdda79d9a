// 替身：代替框架 common 模块的本地缓存实现。
package com.gitee.solbetix.common.cache;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 基于ConcurrentHashMap的本地缓存, 可设失效时间.
 */
public class BaseCacheImpl<V> implements Cache<String, V> {

  private final Map<String, V> map = new ConcurrentHashMap<>();

  private final Map<String, Long> expiries = new ConcurrentHashMap<>();

  @Override
  public void put(String key, V value) {
    expiries.remove(key);
    map.put(key, value);
  }

  @Override
  public void put(String key, V value, int expirySeconds) {
    map.put(key, value);
    expiries.put(key, System.currentTimeMillis() + expirySeconds * 1000L);
  }

  @Override
  public V get(String key) {
    purge();
    return map.get(key);
  }

  @Override
  public V remove(String key) {
    expiries.remove(key);
    return map.remove(key);
  }

  @Override
  public Set<String> keySet() {
    purge();
    return map.keySet();
  }

  @Override
  public Collection<V> values() {
    purge();
    return map.values();
  }

  /**
   * 清除已失效的条目.
   */
  private void purge() {
    long now = System.currentTimeMillis();
    expiries.forEach((key, expiry) -> {
      if (expiry <= now && expiries.remove(key, expiry)) {
        map.remove(key);
      }
    });
  }
}
