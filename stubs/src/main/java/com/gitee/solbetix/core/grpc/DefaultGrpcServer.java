// 替身：代替框架 core 模块的 gRPC 服务器，发布所有 BindableService 的 CDI Bean。
package com.gitee.solbetix.core.grpc;

import io.grpc.BindableService;
import io.grpc.Server;
import io.grpc.ServerBuilder;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;

import java.io.IOException;

import org.apache.commons.logging.LogFactory;

/**
 * gRPC 服务器, 端口取系统属性 grpc.port.
 */
@ApplicationScoped
public class DefaultGrpcServer {

  @Inject
  @Any
  Instance<BindableService> services;

  /**
   * 启动.
   *
   * @param block 是否阻塞至停止
   */
  public void start(boolean block) throws IOException {
    ServerBuilder<?> builder = ServerBuilder.forPort(Integer.getInteger("grpc.port", 50051));
    for (BindableService service : services) {
      builder.addService(service);
    }
    Server server = builder.build().start();
    LogFactory.getLog(DefaultGrpcServer.class)
        .info("gRPC Server started, listening on " + server.getPort());
    if (block) {
      try {
        server.awaitTermination();
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
      }
    }
  }
}
