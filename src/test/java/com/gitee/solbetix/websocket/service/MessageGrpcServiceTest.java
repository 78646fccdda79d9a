/*
 * End-to-end test of the gRPC send calls. A CDI container builds the beans, and the gRPC server
 * starts without blocking on a free port given through the grpc.port property. A WebSocket server
 * takes the subscribers. It needs Redis on localhost:6379 and waits until the cluster broadcast
 * channel has one more subscriber, so messages published by the non-sync tests are not lost. Sync
 * requests are delivered on this node and return the number of sessions reached; non-sync requests
 * return 0 and arrive through Redis.
 */
package com.gitee.solbetix.websocket.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.gitee.solbetix.core.grpc.DefaultGrpcServer;
import com.gitee.solbetix.core.utils.JsonbUtil;
import com.gitee.solbetix.rbac.client.shiro.SolbetixClientShiroConfig;
import com.gitee.solbetix.websocket.DefaultWebSocketServer;
import com.gitee.solbetix.websocket.WsClient;
import com.gitee.solbetix.websocket.model.Message;
import com.gitee.solbetix.websocket.pubsub.PubSubHandle;

import io.grpc.ManagedChannelBuilder;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import jakarta.enterprise.inject.se.SeContainerInitializer;
import jakarta.enterprise.inject.spi.CDI;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import solbetix.websocket.protobuf.ChannelMsgReq;
import solbetix.websocket.protobuf.ChannelUserMsgReq;
import solbetix.websocket.protobuf.MessageServiceGrpc;
import solbetix.websocket.protobuf.Priority;

class MessageGrpcServiceTest {

  static int wsPort;
  static MessageServiceGrpc.MessageServiceBlockingStub stub;

  @BeforeAll
  static void start() throws Exception {
    int grpcPort = WsClient.freePort();
    // Must be set before DefaultGrpcServer.start, which reads it.
    System.setProperty("grpc.port", String.valueOf(grpcPort));
    SeContainerInitializer.newInstance().initialize();
    // Installs the token realm that SubscribeMessage authenticates against.
    SolbetixClientShiroConfig.config();
    CDI.current().select(DefaultGrpcServer.class).get().start(false);
    try (Jedis jedis = new Jedis("localhost", 6379)) {
      // pubsubNumSub returns a map keyed by channel; taking the count first lets the wait detect
      // this subscriber even if others already exist.
      long before = jedis.pubsubNumSub("ws:cluster:broadcast").get("ws:cluster:broadcast");
      PubSubHandle.subscribe();
      // The wait ensures Redis has registered the subscription before any test publishes.
      WsClient.await(() -> jedis.pubsubNumSub("ws:cluster:broadcast")
          .get("ws:cluster:broadcast") > before);
    }
    wsPort = WsClient.freePort();
    new DefaultWebSocketServer(wsPort).start();
    // Plaintext, since the test gRPC server has no TLS.
    stub = MessageServiceGrpc.newBlockingStub(
        ManagedChannelBuilder.forAddress("localhost", grpcPort).usePlaintext().build());
  }

  static ChannelMsgReq.Builder channelMsg(String channelId, boolean sync) {
    // Builds a fresh UUID for each request, since a repeated requestId is refused with
    // INVALID_ARGUMENT.
    return ChannelMsgReq.newBuilder().setRequestId(UUID.randomUUID().toString())
        .setSync(sync).setChannelId(channelId).setMessage("hi " + channelId);
  }

  static ChannelUserMsgReq userMsg(String channelId, boolean sync, String receiver) {
    return ChannelUserMsgReq.newBuilder().setRequestId(UUID.randomUUID().toString())
        .setSync(sync).setChannelId(channelId).setMessage("to " + receiver)
        .setReceiver(receiver).build();
  }

  @Test
  void syncSendReturnsCountAndReachesSubscribers() throws Exception {
    WsClient a = new WsClient(wsPort);
    WsClient b = new WsClient(wsPort);
    a.subscribe("g1", null);
    b.subscribe("g1", null);

    // With sync true, the call delivers on this node and counts both subscribers.
    assertEquals(2, stub.sendChannelMsg(channelMsg("g1", true).build()).getValue());
    assertEquals("hi g1", JsonbUtil.fromJson(a.next(), Message.class).getMessage());
    assertEquals("hi g1", JsonbUtil.fromJson(b.next(), Message.class).getMessage());
  }

  @Test
  void clusterSendReachesSenderOnceAndQueuesTheRest() throws Exception {
    WsClient sender = new WsClient(wsPort);
    WsClient other = new WsClient(wsPort);
    sender.subscribe("g2", "demo-token-1");
    other.subscribe("g2", null);

    // Non-sync request whose sender user1 is also subscribed to g2 through demo-token-1.
    ChannelMsgReq req = channelMsg("g2", false).setSender("user1")
        .setPriority(Priority.High).build();
    // Non-sync sends report 0, and delivery follows later.
    assertEquals(0, stub.sendChannelMsg(req).getValue());
    assertEquals("hi g2", JsonbUtil.fromJson(other.next(), Message.class).getMessage());
    // The sender's client gets exactly one text, then nothing more within 1.5 seconds.
    assertNotNull(sender.next());
    assertNull(sender.texts.poll(1500, TimeUnit.MILLISECONDS));
  }

  @Test
  void userSendReachesOnlyReceiver() throws Exception {
    WsClient receiver = new WsClient(wsPort);
    WsClient other = new WsClient(wsPort);
    receiver.subscribe("g3", "demo-token-2");
    other.subscribe("g3", "demo-token-1");

    // Only user2's session counts; the other client on g3 is user1.
    assertEquals(1, stub.sendChannelUserMsg(userMsg("g3", true, "user2")).getValue());
    assertEquals("to user2", JsonbUtil.fromJson(receiver.next(), Message.class).getMessage());
    // Channel "0" with sync false returns 0 and still reaches user2's session later.
    assertEquals(0, stub.sendChannelUserMsg(userMsg("0", false, "user2")).getValue());
    assertEquals("to user2", JsonbUtil.fromJson(receiver.next(), Message.class).getMessage());
    // user1's client must receive neither of the user-targeted messages.
    assertNull(other.texts.poll(500, TimeUnit.MILLISECONDS));
  }

  @Test
  void repeatedRequestIdIsRefused() {
    ChannelMsgReq req = channelMsg("g4", true).build();
    // The first call succeeds and records the requestId; the identical second call is refused.
    stub.sendChannelMsg(req);
    StatusRuntimeException ex = assertThrows(StatusRuntimeException.class,
        () -> stub.sendChannelMsg(req));
    assertEquals(Status.Code.INVALID_ARGUMENT, ex.getStatus().getCode());
  }
}
