/*
 * Declares the JavaScript-callable surface of the "ChatSdk" module as abstract @ReactMethod entry
 * points. Methods that take a Promise report their results through it instead of returning a
 * value. getName must return the same NAME the package registers.
 */
package com.weldania;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeChatSdkSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "ChatSdk";

  public NativeChatSdkSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void callMethod(String notifyCallbackId, @Nullable ReadableMap params, Promise promise);

  @ReactMethod
  public abstract void multiply(double a, double b, Promise promise);

  /**
   * These three match the names React Native's event emitter calls when JavaScript subscribes and
   * unsubscribes.
   */
  @ReactMethod
  public abstract void addListener(String eventName);

  /**
   * count is a double because JavaScript numbers reach Java as double.
   */
  @ReactMethod
  public abstract void removeListeners(double count);

  @ReactMethod
  public abstract void removeAllListeners();
}
