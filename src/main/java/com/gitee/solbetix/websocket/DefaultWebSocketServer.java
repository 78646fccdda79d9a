/*
 * Runs a Netty NIO server whose boss group accepts connections and whose worker group serves them
 * through WebSocketChannelInitializer. Callers invoke start and then blockUntilShutdown. Both
 * event loop groups are shut down either when binding fails or when the listening channel closes.
 */
package com.gitee.solbetix.websocket;

import com.gitee.solbetix.websocket.netty.WebSocketChannelInitializer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import org.apache.commons.logging.LogFactory;

public class DefaultWebSocketServer {

  EventLoopGroup bossGroup = new NioEventLoopGroup();
  EventLoopGroup workerGroup = new NioEventLoopGroup();
  ChannelFuture future;
  /**
   * Stays 8080 when the no-argument constructor is used.
   */
  private int port = 8080;

  public DefaultWebSocketServer() {
  }

  public DefaultWebSocketServer(int port) {
    this.port = port;
  }

  public void start() throws InterruptedException {
    ServerBootstrap b = new ServerBootstrap();
    b.group(bossGroup, workerGroup)
        .channel(NioServerSocketChannel.class)
        .childHandler(new WebSocketChannelInitializer());

    ChannelFuture f;
    try {
      // On bind failure the groups are shut down before the exception propagates, so no event loop
      // threads are left running.
      f = b.bind(port).sync();
    } catch (Exception ex) {
      stop();
      throw ex;
    }
    // The listener frees the event loops whenever the server channel closes; addListener returns
    // the same close future that blockUntilShutdown waits on.
    future = f.channel().closeFuture()
        .addListener(l -> {
          stop();
        });
    LogFactory.getLog(DefaultWebSocketServer.class)
        .info("Netty Server started, listening on " + port);
  }

  public void blockUntilShutdown() throws InterruptedException {
    // Null when start never bound the port, in which case this returns at once.
    if (future != null) {
      future.sync();
    }
  }

  public void stop() {
    workerGroup.shutdownGracefully();
    bossGroup.shutdownGracefully();
  }

}
