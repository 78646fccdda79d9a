package com.gitee.solbetix.websocket.pubsub;

import com.gitee.solbetix.common.cache.BaseCacheImpl;

import java.util.concurrent.ConcurrentLinkedQueue;

import solbetix.websocket.protobuf.ChannelMsgReq;

/**
 * 待发送的消息队列.
 */
public class WebsocketMsgQueue extends BaseCacheImpl<ConcurrentLinkedQueue<ChannelMsgReq>> {

  /**
   * 获取消息队列或创建.
   *
   * @param key 主题ID
   * @return 消息队列
   */
  public ConcurrentLinkedQueue<ChannelMsgReq> getOrCreate(String key) {
    ConcurrentLinkedQueue<ChannelMsgReq> messageCache = get(key);
    if (messageCache == null) {
      messageCache = new ConcurrentLinkedQueue<>();
      put(key, messageCache);
    }
    return messageCache;
  }

  /**
   * 加入消息.
   *
   * @param key   主题ID
   * @param value 消息
   */
  public void add(String key, ChannelMsgReq value) {
    ConcurrentLinkedQueue<ChannelMsgReq> messageCache = getOrCreate(key);
    messageCache.add(value);
  }

  /**
   * 有限加入消息.
   *
   * @param key   主题ID
   * @param value 消息
   * @param limit 限制条数
   */
  public void add(String key, ChannelMsgReq value, int limit) {
    ConcurrentLinkedQueue<ChannelMsgReq> messageCache = getOrCreate(key);
    if (messageCache.size() >= limit) {
      messageCache.poll();
    }
    messageCache.add(value);
  }

}
