// 替身：代替 RBAC 登录服务的 Shiro 客户端配置。令牌取自属性文件（token=userId），
// 路径为系统属性 rbac.tokens，默认 stubs/rbac-tokens.properties；其余令牌一律拒绝。
package com.gitee.solbetix.rbac.client.shiro;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.BearerToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.AuthenticatingRealm;

/**
 * Shiro 客户端配置.
 */
public class SolbetixClientShiroConfig {

  /**
   * 安装只认可令牌文件中令牌的SecurityManager.
   */
  public static void config() {
    Properties tokens = new Properties();
    String path = System.getProperty("rbac.tokens", "stubs/rbac-tokens.properties");
    try (InputStream in = new FileInputStream(path)) {
      tokens.load(in);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
    AuthenticatingRealm realm = new AuthenticatingRealm() {
      @Override
      protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) {
        String userId = tokens.getProperty(String.valueOf(token.getCredentials()));
        if (userId == null) {
          throw new UnknownAccountException("Unknown token");
        }
        return new SimpleAuthenticationInfo(userId, token.getCredentials(), getName());
      }
    };
    realm.setAuthenticationTokenClass(BearerToken.class);
    SecurityUtils.setSecurityManager(new DefaultSecurityManager(realm));
  }
}
