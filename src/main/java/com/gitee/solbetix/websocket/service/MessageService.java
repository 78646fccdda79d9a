/*
 * Validates and sends channel or single-user messages, and rejects a repeated request id through a
 * distributed lock.
 */
package com.gitee.solbetix.websocket.service;

import com.gitee.solbetix.common.lock.DistributedLock;
import com.gitee.solbetix.core.jaxrs.ParamsValidationException;
import com.gitee.solbetix.websocket.netty.WebSocketManage;
import com.gitee.solbetix.websocket.pubsub.PubSubHandle;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.executable.ValidateOnExecution;

import solbetix.websocket.protobuf.ChannelMsgReq;
import solbetix.websocket.protobuf.ChannelUserMsgReq;

/**
 * 消息发送服务类.
 */
@ApplicationScoped
@ValidateOnExecution
public class MessageService {

  //分布式锁.
  @Inject
  DistributedLock lock;

  /**
   * 发送通道消息.
   *
   * @return 推送通道个数.
   */
  public int sendChannelMsg(@Valid ChannelMsgReq req) {
    // The lock is not released here, so a second request with the same id fails for as long as the
    // lock is held.
    if (!lock.lock(req.getRequestId(), 60)) {
      throw new ParamsValidationException("requestId", "客户端发起重复请求");
    }
    // Sync requests go straight to this node's sessions and return the count. Other requests are
    // published to the Redis cluster channel for every node's subscriber, and they return 0.
    if (req.getSync()) {
      return WebSocketManage.sendMessages(req);
    }
    PubSubHandle.publish(req);
    return 0;
  }

  /**
   * 发送通道用户消息.
   *
   * @return 推送通道个数.
   */
  public int sendChannelUserMsg(@Valid ChannelUserMsgReq req) {
    if (!lock.lock(req.getRequestId(), 60)) {
      throw new ParamsValidationException("requestId", "客户端发起重复请求");
    }
    if (req.getSync()) {
      return WebSocketManage.sendMessage(req.getReceiver(), req);
    }
    PubSubHandle.publish(req);
    return 0;
  }

}
