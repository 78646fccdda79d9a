/*
 * Turns a WebSocket text frame into a Message. It parses the JSON once to read msgType, then
 * parses it a second time as SubscribeMessage when the type is subscribe or unsubscribe, so that
 * the token field is kept.
 */
package com.gitee.solbetix.websocket.model;

import com.gitee.solbetix.core.utils.JsonbUtil;

import jakarta.websocket.DecodeException;
import jakarta.websocket.Decoder;

/**
 * WebSocket 文本消息解码.
 */
public class MessageDecoder implements Decoder.Text<Message> {

  /**
   * 解码消息.
   *
   * @param text 文本
   * @return 订阅类消息为SubscribeMessage, 无消息类型时为null
   * @throws DecodeException 非JSON或未知消息类型
   */
  @Override
  public Message decode(String text) throws DecodeException {
    // Any RuntimeException from parsing, such as an unknown msgType name, is rethrown as a
    // DecodeException that carries the raw text.
    try {
      Message message = JsonbUtil.fromJson(text, Message.class);
      // A frame with no msgType yields null rather than an error.
      if (message == null || message.getMsgType() == null) {
        return null;
      }
      if (MsgType.subscribe.equals(message.getMsgType())
          || MsgType.unsubscribe.equals(message.getMsgType())) {
        return JsonbUtil.fromJson(text, SubscribeMessage.class);
      }
      return message;
    } catch (RuntimeException ex) {
      throw new DecodeException(text, ex.getMessage(), ex);
    }
  }

  /**
   * Accepts every non-null frame, so malformed JSON still reaches decode and ends as a
   * DecodeException.
   */
  @Override
  public boolean willDecode(String text) {
    return text != null;
  }
}
