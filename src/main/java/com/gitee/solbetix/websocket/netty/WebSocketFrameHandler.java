/*
 * Netty inbound handler for one WebSocket connection. It registers the channel with
 * WebSocketManage once the handshake completes, answers pings, and decodes text frames into
 * Message objects for WebSocketManage.handle. It also drops the session's registrations when the
 * channel goes inactive or errors. The channel's short id text is the session key shared with
 * WebSocketManage.
 */
package com.gitee.solbetix.websocket.netty;

import com.gitee.solbetix.websocket.model.Message;
import com.gitee.solbetix.websocket.model.MessageDecoder;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import jakarta.websocket.DecodeException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebSocketFrameHandler extends SimpleChannelInboundHandler<WebSocketFrame> {
  private static Log log = LogFactory.getLog(WebSocketFrameHandler.class);

  private MessageDecoder messageDecoder = new MessageDecoder();

  @Override
  public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
    // Registration waits for the handshake, so only upgraded connections can be found by the send
    // methods.
    if (evt == WebSocketServerProtocolHandler.ServerHandshakeStateEvent.HANDSHAKE_COMPLETE) {
      String sessionId = ctx.channel().id().asShortText();
      log.info("Session 创建 ID：" + sessionId + "，远程地址：" + ctx.channel().remoteAddress());
      WebSocketManage.addSession(ctx.channel());
    }
    super.userEventTriggered(ctx, evt);
  }

  @Override
  protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame)
      throws Exception {
    if (frame instanceof PingWebSocketFrame) {
      // retain is needed because SimpleChannelInboundHandler releases the incoming frame after
      // this method returns, while the Pong reuses its content buffer.
      ctx.channel().writeAndFlush(new PongWebSocketFrame(frame.content().retain()));
    } else if (frame instanceof PongWebSocketFrame) {
      // Pong 帧无需处理
    } else if (frame instanceof CloseWebSocketFrame) {
      ctx.close();
    } else if (frame instanceof TextWebSocketFrame) {
      TextWebSocketFrame textFrame = (TextWebSocketFrame) frame;
      try {
        Message message = messageDecoder.decode(textFrame.text());
        // A null result and a DecodeException both just log the raw text; the frame is dropped and
        // the connection stays open.
        if (message == null) {
          log.info("message decoder error: " + textFrame.text());
        } else {
          WebSocketManage.handle(ctx.channel(), message);
        }
      } catch (DecodeException ex) {
        log.error("message decoder error: " + textFrame.text());
      }
    } else {
      log.error("Not Impl : " + frame.getClass());
    }
  }

  @Override
  public void channelInactive(ChannelHandlerContext ctx) throws Exception {
    String sessionId = ctx.channel().id().asShortText();
    log.debug("Session 销毁 ID：" + sessionId);
    // removeSession drops the Channel so sends stop finding it; close then clears its user and
    // subscription indexes.
    WebSocketManage.removeSession(sessionId);
    WebSocketManage.close(sessionId);
    super.channelInactive(ctx);
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
    String sessionId = ctx.channel().id().asShortText();
    log.debug("There has been an error with session " + sessionId, cause);
    // Same cleanup as channelInactive, followed by closing the connection.
    WebSocketManage.removeSession(sessionId);
    WebSocketManage.close(sessionId);
    ctx.close();
  }
}
