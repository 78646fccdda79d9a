/*
 * Test-side WebSocket client over java.net.http that records what the server sends. Whole text
 * messages go into a queue, and a ping, a pong or a close each complete a future. subscribe sends
 * a subscribe frame, then polls WebSocketManage in the same JVM until the channel's session count
 * grows, so callers can push messages right after it returns. await and freePort are helpers
 * shared by the tests.
 */
package com.gitee.solbetix.websocket;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gitee.solbetix.websocket.netty.WebSocketManage;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * 测试用 WebSocket 客户端.
 */
public class WsClient implements WebSocket.Listener {

  /**
   * Reassembled text messages in arrival order; next polls this queue for up to 5 seconds and
   * gives null on timeout.
   */
  public final BlockingQueue<String> texts = new LinkedBlockingQueue<>();
  public final CompletableFuture<Void> pinged = new CompletableFuture<>();
  public final CompletableFuture<Void> ponged = new CompletableFuture<>();
  public final CompletableFuture<Void> closed = new CompletableFuture<>();
  public final WebSocket socket;
  /**
   * Collects fragments until the one marked last. Only the listener callbacks touch it, and the
   * HttpClient calls those one at a time.
   */
  private final StringBuilder partial = new StringBuilder();

  public WsClient(int port) {
    // join blocks until the handshake completes; the path /websocket must match the server's
    // upgrade path.
    socket = HttpClient.newHttpClient().newWebSocketBuilder()
        .buildAsync(URI.create("ws://localhost:" + port + "/websocket"), this).join();
  }

  public void send(String text) {
    // The JDK WebSocket allows only one pending sendText, so joining each send keeps back-to-back
    // sends from throwing IllegalStateException.
    socket.sendText(text, true).join();
  }

  /**
   * 订阅并等待服务端登记.
   */
  public void subscribe(String channelId, String token) throws InterruptedException {
    // Counts sessions before sending because other tests may share the channel; the wait ends once
    // the count rises by at least one.
    int before = WebSocketManage.getChannelSession(channelId).size();
    send("{\"msgType\":\"subscribe\",\"channelId\":\"" + channelId + "\""
        + (token == null ? "" : ",\"token\":\"" + token + "\"") + "}");
    await(() -> WebSocketManage.getChannelSession(channelId).size() > before);
  }

  public String next() throws InterruptedException {
    return texts.poll(5, TimeUnit.SECONDS);
  }

  @Override
  public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
    partial.append(data);
    if (last) {
      texts.add(partial.toString());
      partial.setLength(0);
    }
    // Without request(1) the listener would receive no further messages.
    webSocket.request(1);
    // Null marks the data as consumed at once, which holds because it was already copied into
    // partial.
    return null;
  }

  @Override
  public CompletionStage<?> onPing(WebSocket webSocket, ByteBuffer message) {
    pinged.complete(null);
    // The WebSocket answers pings with a pong on its own; the default method only requests the
    // next message.
    return WebSocket.Listener.super.onPing(webSocket, message);
  }

  @Override
  public CompletionStage<?> onPong(WebSocket webSocket, ByteBuffer message) {
    ponged.complete(null);
    return WebSocket.Listener.super.onPong(webSocket, message);
  }

  @Override
  public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
    // A null stage lets the client reply to the close at once.
    closed.complete(null);
    return null;
  }

  @Override
  public void onError(WebSocket webSocket, Throwable error) {
    // An error also counts as closed, so a test waiting on closed ends when the connection fails
    // abruptly.
    closed.complete(null);
  }

  /**
   * 等待条件成立, 最多5秒.
   */
  public static void await(BooleanSupplier condition) throws InterruptedException {
    // Polls every 20 ms for at most 5 seconds, then fails the test through assertTrue instead of
    // returning.
    long end = System.currentTimeMillis() + 5000;
    while (!condition.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "condition not met in time");
      Thread.sleep(20);
    }
  }

  public static int freePort() throws Exception {
    // Port 0 makes the OS pick an unused port, whose number is returned once this socket is
    // closed.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
