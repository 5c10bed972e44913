package com.weldania.rn;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.weldania.ChatSdkSpec;

import org.json.JSONObject;

import javax.annotation.Nullable;

/**
 * The "ChatSdk" module: hands JS calls to the ext_sdk chat engine and its events to JS listeners.
 */
public class ExtSdkApiRN extends ChatSdkSpec {
    private int listenerCount = 0;

    public ExtSdkApiRN(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public void callMethod(String notifyCallbackId, @Nullable ReadableMap params, Promise promise) {
        try {
            String json = params == null ? null : new JSONObject(params.toHashMap()).toString();
            promise.resolve(nativeCallMethod(notifyCallbackId, json));
        } catch (Exception e) {
            promise.reject("CALL_METHOD_ERROR", e.getMessage(), e);
        }
    }

    @Override
    public void multiply(double a, double b, Promise promise) {
        promise.resolve(a * b);
    }

    @Override
    public void addListener(String eventName) {
        listenerCount++;
    }

    @Override
    public void removeListeners(double count) {
        listenerCount -= (int) count;
    }

    @Override
    public void removeAllListeners() {
        listenerCount = 0;
    }

    /** Called by the engine for each event it raises; sent to JS only while JS listens. */
    private void onEngineEvent(String eventName, String data) {
        if (listenerCount > 0) {
            getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, data);
        }
    }

    /** The engine's answer (JSON text) to a call; throws the engine's error. */
    private native String nativeCallMethod(String notifyCallbackId, @Nullable String params);
}
