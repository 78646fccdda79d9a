/*
 * Module-wide constants; EXPIRY_INTERVAL is the lifetime WebSocketManage passes with every
 * subscription index entry.
 */
package com.gitee.solbetix.websocket;

public class Constant {

  public static final String MODULE = "websocket";

  /** 离线失效时间7200.**/
  public static final int EXPIRY_INTERVAL = 7200;
  // 重连延迟时间
  public static final long RETRY_DELAY = 5;
  // 最大重试次数
  public static final int MAX_RETRY_COUNT = -1;

}
