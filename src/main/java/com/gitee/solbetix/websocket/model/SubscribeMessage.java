/*
 * Subscribe or unsubscribe frame that adds a bearer token. getPrincipal checks the token against
 * Shiro's SecurityManager and returns the user id as a Principal.
 */
package com.gitee.solbetix.websocket.model;

import java.security.Principal;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.BearerToken;

/**
 * 订阅/取消订阅消息.
 */
public class SubscribeMessage extends Message {

  private String token;

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  /**
   * 根据令牌认证用户.
   *
   * @return 用户, 无令牌时为null
   */
  public Principal getPrincipal() {
    if (StringUtils.isBlank(token)) {
      return null;
    }
    // Needs a SecurityManager installed through SecurityUtils beforehand, or Shiro throws. A
    // refused token throws AuthenticationException; only a blank token gives null.
    AuthenticationInfo info = SecurityUtils.getSecurityManager()
        .authenticate(new BearerToken(token));
    String userId = String.valueOf(info.getPrincipals().getPrimaryPrincipal());
    return () -> userId;
  }
}
