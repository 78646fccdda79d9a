/*
 * Drives WebSocketManage through a real server, started once on a free port, with WsClient
 * connections as subscribers. The Shiro token config must run first, since a token subscribe
 * authenticates through the global SecurityManager. All tests share the server and the channel
 * registry, so each test uses its own channel names. Counts on channel "0", which reaches every
 * open session, are only bounded from below.
 */
package com.gitee.solbetix.websocket.netty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gitee.solbetix.core.utils.JsonbUtil;
import com.gitee.solbetix.rbac.client.shiro.SolbetixClientShiroConfig;
import com.gitee.solbetix.websocket.DefaultWebSocketServer;
import com.gitee.solbetix.websocket.WsClient;
import com.gitee.solbetix.websocket.model.Message;
import com.gitee.solbetix.websocket.model.MsgType;

import java.net.BindException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import solbetix.websocket.protobuf.ChannelMsgReq;
import solbetix.websocket.protobuf.WsType;

class WebSocketManageTest {

  static int port;

  @BeforeAll
  static void start() throws Exception {
    SolbetixClientShiroConfig.config();
    port = WsClient.freePort();
    new DefaultWebSocketServer(port).start();
  }

  @Test
  void failedBindShutsDownEventLoops() throws Exception {
    // Snapshot of the live threads, so that the event-loop thread started by the failed bind can
    // be told apart from older ones.
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    // The server from start already holds this port, so a second bind must fail.
    assertThrows(BindException.class, () -> new DefaultWebSocketServer(port).start());
    // Relies on Netty's default NioEventLoopGroup thread names; orElseThrow fails the test if no
    // new loop thread appeared.
    Thread boss = Thread.getAllStackTraces().keySet().stream()
        .filter(t -> !before.contains(t) && t.getName().startsWith("nioEventLoopGroup"))
        .findFirst().orElseThrow();
    // Gives the loop thread up to 10 seconds to end.
    boss.join(10000);
    assertFalse(boss.isAlive());
  }

  @Test
  void subscribersReceiveChannelMessagesUntilUnsubscribed() throws Exception {
    WsClient a = new WsClient(port);
    WsClient b = new WsClient(port);
    // Only a subscribes, so the expected count of 1 also shows that b is not reached.
    a.subscribe("news", null);
    // The payload is passed as JSON text and comes back to the client as a decoded object.
    ChannelMsgReq req = ChannelMsgReq.newBuilder().setChannelId("news").setType(WsType.message)
        .setStatus(1).setMessage("hello").setPayload("{\"k\":\"v\"}").build();

    assertEquals(1, WebSocketManage.sendMessages(req));
    Message received = JsonbUtil.fromJson(a.next(), Message.class);
    assertEquals(MsgType.message, received.getMsgType());
    assertEquals("news", received.getChannelId());
    assertEquals("hello", received.getMessage());
    assertEquals(Map.of("k", "v"), received.getPayload());

    // A custom type sends the payload text as it is, not wrapped in a Message. Channel "0" reaches
    // b too, although b subscribed to nothing; the count is at least 2 because sessions from other
    // tests may still be open.
    ChannelMsgReq custom = req.toBuilder().setChannelId("0").setType(WsType.custom)
        .setPayload("raw text").build();
    assertTrue(WebSocketManage.sendMessages(custom) >= 2);
    assertEquals("raw text", a.next());
    assertEquals("raw text", b.next());

    // The unsubscribe has no reply, so the test waits for the registry to empty before expecting a
    // count of 0.
    a.send("{\"msgType\":\"unsubscribe\",\"channelId\":\"news\"}");
    WsClient.await(() -> WebSocketManage.getChannelSession("news").isEmpty());
    assertEquals(0, WebSocketManage.sendMessages(req));
  }

  @Test
  void badFramesAreSkippedAndConnectionStaysOpen() throws Exception {
    WsClient a = new WsClient(port);
    // These four frames fail in different ways: invalid JSON, unknown msgType, missing msgType,
    // and a type that is not a subscription. None of them may close the connection.
    a.send("not json");
    a.send("{\"msgType\":\"nope\"}");
    a.send("{\"channelId\":\"x\"}");
    a.send("{\"msgType\":\"resp\",\"channelId\":\"x\"}");
    // A subscribe that still registers shows the session kept handling frames after the bad ones.
    a.subscribe("after-bad", null);
    assertFalse(a.closed.isDone());
  }

  @Test
  void knownTokenBindsUserAndUnknownTokenClosesConnection() throws Exception {
    WsClient a = new WsClient(port);
    // demo-token-1 maps to user1, so user1's sessions on orders must equal the channel's whole
    // session set.
    a.subscribe("orders", "demo-token-1");
    assertEquals(WebSocketManage.getChannelSession("orders"),
        WebSocketManage.getChannelUserSession("orders", "user1"));

    WsClient b = new WsClient(port);
    // A token missing from the token file makes authentication throw, and the server then closes
    // this connection.
    b.send("{\"msgType\":\"subscribe\",\"channelId\":\"orders\",\"token\":\"forged\"}");
    b.closed.get(5, TimeUnit.SECONDS);
    // Only a's session remains; the refused subscribe registered nothing.
    assertEquals(1, WebSocketManage.getChannelSession("orders").size());
  }

  @Test
  void sessionAnswersPingAndClosedSessionLeavesNoSubscription() throws Exception {
    WsClient a = new WsClient(port);
    a.socket.sendPing(ByteBuffer.wrap(new byte[] {1}));
    // The server must answer the ping with a pong within 5 seconds.
    a.ponged.get(5, TimeUnit.SECONDS);
    a.subscribe("gone", "demo-token-2");

    // After a normal close the session must leave every channel, including user2's entry under
    // channel "0".
    a.socket.sendClose(1000, "bye").join();
    WsClient.await(() -> WebSocketManage.getChannelSession("gone").isEmpty());
    assertTrue(WebSocketManage.getChannelUserSession("0", "user2").isEmpty());
  }

  @Test
  void pingSubscribePingsSubscribedSessions() throws Exception {
    WsClient a = new WsClient(port);
    a.subscribe("beat", null);
    // Called directly rather than on a schedule, so the ping should arrive at once.
    WebSocketManage.pingSubscribe();
    a.pinged.get(5, TimeUnit.SECONDS);
  }

  @Test
  void messageRespReachesOneSession() throws Exception {
    WsClient a = new WsClient(port);
    WsClient b = new WsClient(port);
    a.subscribe("resp", null);
    b.subscribe("resp-other", null);
    // Server-side session id of a, the only subscriber of resp.
    String sessionId = WebSocketManage.getChannelSession("resp").iterator().next();

    // Addresses one session by id; b, subscribed elsewhere, must get nothing within 300 ms.
    WebSocketManage.messageResp(sessionId, "resp", "done");
    Message received = JsonbUtil.fromJson(a.next(), Message.class);
    assertEquals(MsgType.resp, received.getMsgType());
    assertEquals("done", received.getMessage());
    assertNull(b.texts.poll(300, TimeUnit.MILLISECONDS));
  }
}
