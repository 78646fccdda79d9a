/*
 * Builds the pipeline of each accepted connection: HTTP decoding, aggregation into whole requests
 * of up to 65536 bytes, the WebSocket upgrade on "/" + Constant.MODULE, then WebSocketFrameHandler
 * for frames.
 */
package com.gitee.solbetix.websocket.netty;

import com.gitee.solbetix.websocket.Constant;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

/**
 * WebSocket 通道初始化.
 */
public class WebSocketChannelInitializer extends ChannelInitializer<SocketChannel> {

  @Override
  protected void initChannel(SocketChannel ch) {
    // Order matters: the upgrade handler needs complete aggregated requests, so the codec and the
    // aggregator must come before it.
    ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(65536),
        new WebSocketServerProtocolHandler("/" + Constant.MODULE), new WebSocketFrameHandler());
  }
}
