// 替身：代替框架 core 模块的 JSON-B 工具，交由 Yasson 完成。
package com.gitee.solbetix.core.utils;

import jakarta.json.bind.Jsonb;
import jakarta.json.bind.JsonbBuilder;

import org.apache.commons.lang3.StringUtils;

/**
 * JSON 转换工具.
 */
public class JsonbUtil {

  private static final Jsonb JSONB = JsonbBuilder.create();

  public static String toJson(Object object) {
    return JSONB.toJson(object);
  }

  /**
   * JSON 文本转对象.
   *
   * @return 空文本时为null
   */
  public static <T> T fromJson(String text, Class<T> type) {
    if (StringUtils.isBlank(text)) {
      return null;
    }
    return JSONB.fromJson(text, type);
  }
}
