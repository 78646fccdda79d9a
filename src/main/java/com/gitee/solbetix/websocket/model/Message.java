/*
 * Mutable bean that JSON-B fills from and writes to WebSocket text frames. MessageDecoder reads
 * each incoming frame into it first. For subscribe or unsubscribe types, the decoder reads the
 * frame again as the SubscribeMessage subclass.
 */
package com.gitee.solbetix.websocket.model;

import java.util.Map;

/**
 * WebSocket 消息.
 */
public class Message {

  /**
   * Null when a frame omits msgType; the decoder then returns null for the whole frame.
   */
  private MsgType msgType;

  private String channelId;

  private Integer status;

  private String message;

  private String dataType;

  /**
   * Any JSON object; in the tests a request payload string {"k":"v"} reaches the client here as a
   * one-entry map.
   */
  private Map<String, Object> payload;

  public MsgType getMsgType() {
    return msgType;
  }

  public void setMsgType(MsgType msgType) {
    this.msgType = msgType;
  }

  public String getChannelId() {
    return channelId;
  }

  public void setChannelId(String channelId) {
    this.channelId = channelId;
  }

  public Integer getStatus() {
    return status;
  }

  public void setStatus(Integer status) {
    this.status = status;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getDataType() {
    return dataType;
  }

  public void setDataType(String dataType) {
    this.dataType = dataType;
  }

  public Map<String, Object> getPayload() {
    return payload;
  }

  public void setPayload(Map<String, Object> payload) {
    this.payload = payload;
  }
}
