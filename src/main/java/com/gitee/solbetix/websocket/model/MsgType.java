/*
 * Wire values of msgType, matched by constant name, so these lowercase spellings are what the JSON
 * carries.
 */
package com.gitee.solbetix.websocket.model;

/**
 * WebSocket 消息类型.
 */
public enum MsgType {
  subscribe, unsubscribe, resp, message
}
