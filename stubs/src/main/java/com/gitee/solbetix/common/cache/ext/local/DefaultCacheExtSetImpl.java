// 替身：代替框架 common 模块的本地集合缓存实现。
package com.gitee.solbetix.common.cache.ext.local;

import com.gitee.solbetix.common.cache.ext.CacheExtSet;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 线程安全的本地集合缓存.
 */
public class DefaultCacheExtSetImpl<K, V> implements CacheExtSet<K, V> {

  private final Map<K, Set<V>> sets = new ConcurrentHashMap<>();

  private final Map<K, Long> expiries = new ConcurrentHashMap<>();

  @Override
  public void sadd(K key, int expirySeconds, V... values) {
    sets.compute(key, (k, set) -> {
      Set<V> result = set != null ? set : ConcurrentHashMap.newKeySet();
      result.addAll(Arrays.asList(values));
      expiries.put(k, System.currentTimeMillis() + expirySeconds * 1000L);
      return result;
    });
  }

  @Override
  public void srem(K key, V... values) {
    sets.computeIfPresent(key, (k, set) -> {
      set.removeAll(Arrays.asList(values));
      if (set.isEmpty()) {
        expiries.remove(k);
        return null;
      }
      return set;
    });
  }

  @Override
  public Set<V> smembers(K key) {
    Long expiry = expiries.get(key);
    if (expiry != null && expiry <= System.currentTimeMillis()) {
      purge();
    }
    return sets.get(key);
  }

  @Override
  public Set<K> keySet() {
    purge();
    return sets.keySet();
  }

  @Override
  public void remove(K key) {
    sets.computeIfPresent(key, (k, set) -> {
      expiries.remove(k);
      return null;
    });
  }

  /**
   * 清除已失效的集合.
   */
  private void purge() {
    long now = System.currentTimeMillis();
    expiries.forEach((key, expiry) -> {
      if (expiry <= now) {
        sets.computeIfPresent(key, (k, set) -> {
          if (expiries.remove(k, expiry)) {
            return null;
          }
          return set;
        });
      }
    });
  }
}
