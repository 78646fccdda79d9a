/*
 * Keeps static in-memory registries of live WebSocket sessions and their subscriptions, and fans
 * outbound messages out to them. Five caches are kept in step: session id to Channel, user to
 * session ids, session to user, channel id to session ids, and the reverse of that last one.
 * Subscribe and unsubscribe messages from WebSocketFrameHandler update the indexes. The
 * sendMessage and sendMessages overloads resolve target session ids from them, encode the payload
 * once into a shared buffer and queue a text frame on each target Channel. Channel id "0" means
 * every session.
 */
package com.gitee.solbetix.websocket.netty;

import com.gitee.solbetix.common.cache.BaseCacheImpl;
import com.gitee.solbetix.common.cache.Cache;
import com.gitee.solbetix.common.cache.ext.CacheExtSet;
import com.gitee.solbetix.common.cache.ext.local.DefaultCacheExtSetImpl;
import com.gitee.solbetix.core.utils.JsonbUtil;
import com.gitee.solbetix.websocket.Constant;
import com.gitee.solbetix.websocket.model.Message;
import com.gitee.solbetix.websocket.model.MsgType;
import com.gitee.solbetix.websocket.model.SubscribeMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.util.CharsetUtil;

import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import solbetix.websocket.protobuf.ChannelMsgReq;
import solbetix.websocket.protobuf.ChannelUserMsgReq;
import solbetix.websocket.protobuf.WsType;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebSocketManage {

  private static Log log = LogFactory.getLog(WebSocketManage.class);

  /**
   * Passing this channel id selects all registered sessions, or all of a user's sessions, instead
   * of a subscription lookup.
   */
  private static final String ALL_CHANNEL = "0";

  /**
   * Filled only after a completed handshake; the key is the channel's short id text.
   */
  private static final Cache<String, Channel> sessions = new BaseCacheImpl<>();

  /**
   * userSession and sessionUser are inverse indexes written together in subscribe; removeSessionId
   * reads sessionUser to find which user set to prune.
   */
  private static final CacheExtSet<String, String> userSession =
      new DefaultCacheExtSetImpl<>();

  private static final Cache<String, String> sessionUser = new BaseCacheImpl<>();

  /**
   * channelSessions and sessionChannels mirror each other so a session's subscriptions can be
   * removed without scanning every channel.
   */
  private static final CacheExtSet<String, String> channelSessions =
      new DefaultCacheExtSetImpl<>();

  private static final CacheExtSet<String, String> sessionChannels =
      new DefaultCacheExtSetImpl<>();



  public static void addSession(Channel session) {
    sessions.put(session.id().asShortText(), session);
  }

  public static void removeSession(String sessionId) {
    sessions.remove(sessionId);
  }

  /**
   * 处理消息.
   * @param session 通道
   * @param message 消息
   */
  public static void handle(Channel session, Message message) {
    // Both branches cast to SubscribeMessage, so a message of these types that is another Message
    // subclass throws ClassCastException.
    if (MsgType.subscribe.equals(message.getMsgType())) {
      subscribe(session, (SubscribeMessage) message);
    } else if (MsgType.unsubscribe.equals(message.getMsgType())) {
      unsubscribe(session, (SubscribeMessage) message);
    } else {
      log.warn("Unsupported message type, skip handle:" + message);
    }
  }

  /**
   * 关闭会话.
   *
   * @param sessionId 会话ID
   */
  public static void close(String sessionId) {
    // Failures are logged rather than thrown, so channelInactive and exceptionCaught still reach
    // their next step.
    try {
      removeSessionId(sessionId);
    } catch (Exception ex) {
      log.warn("remove session id error:" + sessionId, ex);
    }
  }

  /**
   * 订阅消息处理.
   *
   * @param session 通道
   * @param message 消息
   */
  public static void subscribe(Channel session, SubscribeMessage message) {
    String channelId = message.getChannelId();
    String sessionId = session.id().asShortText();
    // A blank channel id leaves every index unchanged.
    if (StringUtils.isBlank(channelId) || StringUtils.isBlank(sessionId)) {
      return;
    }
    log.info("Session ID：" + sessionId + "，订阅通道：" + channelId);
    Principal principal = message.getPrincipal();
    // Anonymous subscriptions are indexed by channel only, so they receive channel broadcasts but
    // not user-targeted sends.
    if (principal != null) {
      String userId = principal.getName();
      userSession.sadd(userId, Constant.EXPIRY_INTERVAL, sessionId);
      sessionUser.put(sessionId, userId, Constant.EXPIRY_INTERVAL);
    }
    // Every subscription entry is written with Constant.EXPIRY_INTERVAL.
    channelSessions.sadd(channelId, Constant.EXPIRY_INTERVAL, sessionId);
    sessionChannels.sadd(sessionId, Constant.EXPIRY_INTERVAL, channelId);
  }

  /**
   *
   * 去除订阅.
   * @param session 会话
   * @param message 消息
   */
  public static void unsubscribe(Channel session, SubscribeMessage message) {
    String channelId = message.getChannelId();
    String sessionId = session.id().asShortText();
    if (channelId == null || channelId.isEmpty()) {
      return;
    }
    if (sessionId == null || sessionId.isEmpty()) {
      return;
    }
    // Only the channel links are dropped; user mappings stay until removeSessionId.
    channelSessions.srem(channelId, sessionId);
    sessionChannels.srem(sessionId, channelId);
  }

  /**
   *  Ping 订阅的 session.
   */
  public static void pingSubscribe() {
    long startTime = System.nanoTime();
    // Only sessions with at least one subscription are pinged; a missing Channel makes
    // sendFrameMessage return false and the loop moves on.
    Collection<String> sessionIds = sessionChannels.keySet();
    if (sessionIds.isEmpty()) {
      return;
    }
    for (String sessionId : sessionIds) {
      Channel session = sessions.get(sessionId);
      sendFrameMessage(session, new PingWebSocketFrame(
          Unpooled.copiedBuffer("ping", CharsetUtil.UTF_8)));
    }
    // The logged time covers queuing the pings, not their delivery, since writes run on each
    // channel's event loop.
    long costTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
    StringBuffer tip = new StringBuffer("Ping数:" + sessionIds.size());
    tip.append(", 耗时（毫秒）：" + costTime);
    log.info(tip);
  }

  /**
   * 发送响应消息.
   *
   * @param sessionId sessionId
   * @param channelId 通道
   * @param msg 消息
   */
  public static void messageResp(String sessionId, String channelId,
      String msg) {
    Message resp = new Message();
    resp.setMsgType(MsgType.resp);
    resp.setChannelId(channelId);
    resp.setMessage(msg);
    String text = JsonbUtil.toJson(resp);
    ByteBuf baseBuf = Unpooled.copiedBuffer(text, CharsetUtil.UTF_8);
    // Wrapped the same way as encoder output, so sendMessage can send a duplicate of it.
    ByteBuf sharedReadOnlyBuf = Unpooled.unreleasableBuffer(baseBuf).asReadOnly();
    sendMessage(sessionId, sharedReadOnlyBuf);
  }

  /**
   * 移除SessionId.
   *
   * @param sessionId SessionId
   */
  public static void removeSessionId(String sessionId) {
    if (sessionId == null || sessionId.isEmpty()) {
      return;
    }
    // The user mapping is removed first; its returned value names the user whose session set loses
    // this id.
    String userId = sessionUser.remove(sessionId);
    if (userId != null) {
      userSession.srem(userId, sessionId);
    }

    // The reverse set lists the channels to visit, so each forward set loses just this session
    // before the reverse entry is deleted.
    Set<String> relatedChannels = sessionChannels.smembers(sessionId);
    if (relatedChannels != null) {
      // 删除channel到session的正向关系
      for (String channelId : relatedChannels) {
        channelSessions.srem(channelId, sessionId);
      }
      // 删除session到channel的反向关系
      sessionChannels.remove(sessionId);
    }

  }



  public static Set<String> getChannelSession(String channelId) {
    if (StringUtils.isBlank(channelId)) {
      // Blank ids give a fresh empty set without any subscription lookup.
      return ConcurrentHashMap.newKeySet();
    }
    if (StringUtils.equals(channelId, ALL_CHANNEL)) {
      return sessions.keySet();
    }
    Set<String> sessionIds = channelSessions.smembers(channelId);
    if (sessionIds != null) {
      return sessionIds;
    }
    return ConcurrentHashMap.newKeySet();
  }

  public static Set<String> getChannelUserSession(String channelId, String userId) {
    Set<String> userSessions = userSession.smembers(userId);
    if (userSessions == null || userSessions.isEmpty()) {
      return Collections.emptySet();
    }
    if (StringUtils.equals(channelId, ALL_CHANNEL)) {
      return userSessions;
    }
    Set<String> channelSession = channelSessions.smembers(channelId);
    if (channelSession == null) {
      return Collections.emptySet();
    }
    // Copying before retainAll leaves the cached user set untouched; for user sessions {a, b} and
    // channel sessions {b, c} the result is {b}.
    Set<String> result = new HashSet<>(userSessions);
    result.retainAll(channelSession);
    return result;
  }

  /**
   * 主动触发消息.
   *
   * @param message 消息
   * @return int 成功发送数量
   */
  public static int sendMessages(ChannelMsgReq message) {
    // A channel id of "0" targets every registered session and a blank id targets none.
    Set<String> sessionIds = getChannelSession(message.getChannelId());
    if (sessionIds.isEmpty()) {
      return 0;
    }
    return sendMessages(sessionIds, message, null);
  }

  /**
   * 主动触发消息.
   *
   * @param sessionIds sessionIds
   * @param message message
   * @param excludedUserId 剔除用户ID
   * @return int 成功数量
   */
  public static int sendMessages(String channelId, Set<String> sessionIds,
      ChannelMsgReq message, String excludedUserId) {
    if (sessionIds.isEmpty()) {
      return 0;
    }
    // Every session the excluded user has on this channel is skipped; a blank user id excludes
    // nothing.
    if (StringUtils.isNotBlank(excludedUserId)) {
      Set<String> userSessionIds = getChannelUserSession(channelId, excludedUserId);
      return sendMessages(sessionIds, message, userSessionIds);
    } else {
      return sendMessages(sessionIds, message, null);
    }
  }

  /**
   *  主动触发消息.
   * @param sessionIds sessionIds
   * @param message message
   * @param excludedSessionIds 剔除的sessionId
   * @return int成功发送数量
   */
  public static int sendMessages(Set<String> sessionIds,
      ChannelMsgReq message, Set<String> excludedSessionIds) {
    int i = 0;
    // Encoding happens once; each target gets a duplicate view of the same bytes.
    ByteBuf text = encoder(message);
    for (String sessionId : sessionIds) {
      if (excludedSessionIds != null && excludedSessionIds.contains(sessionId)) {
        continue;
      }
      // The count is of frames queued on an active channel, not of confirmed deliveries.
      boolean success = sendMessage(sessionId, text);
      if (success) {
        i++;
      }
    }
    return i;
  }

  /**
   * 用户单用户触发消息.
   *
   * @param message 消息
   */
  public static int sendMessage(String userId, ChannelMsgReq message) {
    // Targets only this user's sessions subscribed to the message's channel, or all of them for
    // "0".
    Set<String> sessionIds = getChannelUserSession(message.getChannelId(), userId);
    if (sessionIds != null && !sessionIds.isEmpty()) {
      return sendMessages(sessionIds, message, null);
    }
    return 0;
  }

  /**
   * sendMessage.
   *
   * @param userId   userId
   * @param message Message
   */
  public static int sendMessage(String userId, ChannelUserMsgReq message) {
    Set<String> sessionIds = getChannelUserSession(message.getChannelId(), userId);
    if (sessionIds != null && !sessionIds.isEmpty()) {
      int i = 0;
      // Unlike the ChannelMsgReq path through sendMessages, no exclusion set applies here.
      ByteBuf text = encoder(message);
      for (String sessionId : sessionIds) {
        boolean success = sendMessage(sessionId, text);
        if (success) {
          i++;
        }
      }
      return i;
    }
    return 0;
  }

  /**
   * 发送消息.
   *
   * @param sessionId sessionId
   * @param byteBuf   消息
   */
  private static boolean sendMessage(String sessionId, ByteBuf byteBuf) {
    Channel session = sessions.get(sessionId);
    // duplicate gives each frame its own reader index over the shared bytes, so writing one frame
    // does not empty the buffer for the next session.
    ByteBuf frameBuf = byteBuf.duplicate();
    return sendFrameMessage(session, new TextWebSocketFrame(frameBuf));
  }

  public static boolean sendFrameMessage(Channel session, WebSocketFrame frame) {
    // Null or inactive channels and null frames return false without writing.
    if (session != null && session.isActive() && frame != null) {
      String sessionId = session.id().asShortText();
      try {
        // The write is handed to the channel's event loop, so true means queued; write failures
        // only surface in the listener's log.
        session.eventLoop().execute(() -> session.writeAndFlush(frame)
          .addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
              if (!future.isSuccess()) {
                String errorMsg = future.cause() != null
                  ? future.cause().getMessage()
                  : "Unknown error";
                log.error("async send error for sessionId:" + sessionId + ", error:" + errorMsg);
              }
            }
          }));
        return true;
      } catch (Exception e) {
        log.error("send message error:" + sessionId);
        return false;
      }
    }
    return false;
  }

  private static ByteBuf encoder(ChannelMsgReq msg) {
    String text;
    // The custom type sends the payload string verbatim; other types wrap it in a Message whose
    // payload is parsed from JSON into a Map.
    if (WsType.custom.equals(msg.getType())) {
      text = msg.getPayload();
    } else {
      Message message = new Message();
      message.setChannelId(msg.getChannelId());
      message.setStatus(msg.getStatus());
      message.setMessage(msg.getMessage());
      // valueOf throws IllegalArgumentException when the protobuf type name has no matching
      // MsgType constant.
      message.setMsgType(MsgType.valueOf(msg.getType().name()));
      message.setDataType(msg.getDataType());
      Map<String, Object> payload = JsonbUtil.fromJson(msg.getPayload(), Map.class);
      message.setPayload(payload);
      text = JsonbUtil.toJson(message);
    }
    ByteBuf baseBuf = Unpooled.copiedBuffer(text, CharsetUtil.UTF_8);
    // The unreleasable wrapper makes release calls after each write have no effect, so the shared
    // bytes stay readable for every session; read-only stops writers from altering them.
    return Unpooled.unreleasableBuffer(baseBuf).asReadOnly();
  }

  private static ByteBuf encoder(ChannelUserMsgReq msg) {
    String text;
    // Same encoding as the ChannelMsgReq overload.
    if (WsType.custom.equals(msg.getType())) {
      text = msg.getPayload();
    } else {
      Message message = new Message();
      message.setChannelId(msg.getChannelId());
      message.setStatus(msg.getStatus());
      message.setMessage(msg.getMessage());
      message.setMsgType(MsgType.valueOf(msg.getType().name()));
      message.setDataType(msg.getDataType());
      Map<String, Object> payload = JsonbUtil.fromJson(msg.getPayload(), Map.class);
      message.setPayload(payload);
      text = JsonbUtil.toJson(message);
    }
    ByteBuf baseBuf = Unpooled.copiedBuffer(text, CharsetUtil.UTF_8);
    return Unpooled.unreleasableBuffer(baseBuf).asReadOnly();
  }

}
