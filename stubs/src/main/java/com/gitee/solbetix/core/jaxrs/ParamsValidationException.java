// 替身：代替框架 core 模块的参数校验异常。
package com.gitee.solbetix.core.jaxrs;

/**
 * 参数校验异常.
 */
public class ParamsValidationException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public ParamsValidationException(String param, String message) {
    super(param + ": " + message);
  }
}
