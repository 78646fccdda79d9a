// 替身：代替框架 core 模块的 protobuf 枚举工具。
package com.gitee.solbetix.core.lib;

import com.google.protobuf.ProtocolMessageEnum;

/**
 * protobuf 枚举工具.
 */
public class ProtoEnumUtil {

  /**
   * 枚举的显示名.
   */
  public static String getEnumDisplayName(ProtocolMessageEnum value) {
    return value.getValueDescriptor().getName();
  }
}
