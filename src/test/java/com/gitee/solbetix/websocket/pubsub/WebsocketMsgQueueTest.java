/*
 * Checks the per-channel cap of WebsocketMsgQueue: 35 adds with a limit of 30 keep 30 messages,
 * dropping the oldest, so m0 to m4 go and the head is m5.
 */
package com.gitee.solbetix.websocket.pubsub;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Queue;

import org.junit.jupiter.api.Test;

import solbetix.websocket.protobuf.ChannelMsgReq;

class WebsocketMsgQueueTest {

  @Test
  void limitKeepsNewestMessages() {
    WebsocketMsgQueue queue = new WebsocketMsgQueue();
    for (int i = 0; i < 35; i++) {
      queue.add("c1", ChannelMsgReq.newBuilder().setMessage("m" + i).build(), 30);
    }
    Queue<ChannelMsgReq> messages = queue.get("c1");
    assertEquals(30, messages.size());
    assertEquals("m5", messages.peek().getMessage());
  }
}
