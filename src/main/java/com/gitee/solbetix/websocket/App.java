/*
 * Boots the service inside a CDI SE container. It configures Shiro, starts the CDI-managed gRPC
 * server, subscribes the pub/sub handler, then runs the Netty WebSocket server and blocks the main
 * thread until that server stops. The container is closed on exit from the try block.
 */
package com.gitee.solbetix.websocket;

import com.gitee.solbetix.core.grpc.DefaultGrpcServer;
import com.gitee.solbetix.rbac.client.shiro.SolbetixClientShiroConfig;
import com.gitee.solbetix.websocket.pubsub.PubSubHandle;

import jakarta.enterprise.inject.se.SeContainer;
import jakarta.enterprise.inject.se.SeContainerInitializer;
import jakarta.enterprise.inject.spi.CDI;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class App {

  private static Log log = LogFactory.getLog(App.class);

  /**
   * 启动websocket.
   *
   * @param args 参数
   * @throws Exception ex
   */
  public static void main(String[] args) throws Exception {
    try (SeContainer container = SeContainerInitializer.newInstance().initialize()) {
      // 初始化Shiro
      SolbetixClientShiroConfig.config();
      // A failed gRPC start is only logged, so the WebSocket server still comes up without it.
      try {
        DefaultGrpcServer server = CDI.current().select(DefaultGrpcServer.class).get();
        server.start(false);
      } catch (IOException ex) {
        log.error("", ex);
      }
      // 订阅PubSubHandle 事件
      PubSubHandle.subscribe();
      // 启动WebSocket服务
      DefaultWebSocketServer server = new DefaultWebSocketServer();
      server.start();
      // Returns only after the listening channel has closed and its event loops were told to shut
      // down.
      server.blockUntilShutdown();
      log.info("服务已停止!");
    }
  }

}
