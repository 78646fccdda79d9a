// 替身：代替框架 common 模块的序列化工具，交由 commons-lang3 完成。
package com.gitee.solbetix.common.utils;

import java.io.Serializable;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Java 序列化工具.
 */
public class SerializationUtil {

  public static byte[] serialize(Serializable object) {
    return SerializationUtils.serialize(object);
  }

  public static Object deserialize(byte[] bytes) {
    return SerializationUtils.deserialize(bytes);
  }
}
