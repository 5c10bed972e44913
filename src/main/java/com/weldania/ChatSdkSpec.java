/*
 * Abstract layer that hands the React context straight to NativeChatSdkSpec.
 */
package com.weldania;

import com.facebook.react.bridge.ReactApplicationContext;

public abstract class ChatSdkSpec extends NativeChatSdkSpec {
  protected ChatSdkSpec(ReactApplicationContext context) {
    super(context);
  }
}
