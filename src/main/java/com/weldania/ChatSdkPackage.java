/*
 * Registers one native module, "ChatSdk", with React Native's TurboModule system. The provider
 * advertises the module under that name, and getModule builds an ExtSdkApiRN for it on request.
 * The static block loads the "ext_sdk" native library once, when the class loads, before either
 * method can run.
 */
package com.weldania;

import com.weldania.rn.ExtSdkApiRN;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

public class ChatSdkPackage extends TurboReactPackage {
    static {
        System.loadLibrary("ext_sdk");
    }

    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactContext) {
        // Any other name returns null, so this package contributes only this single module.
        if (name.equals(NativeChatSdkSpec.NAME)) {
            return new ExtSdkApiRN(reactContext);
        } else {
            return null;
        }
    }

    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
        return () -> {
            final Map<String, ReactModuleInfo> moduleInfos = new HashMap<>();
            // Key, module name and flags must agree with NativeChatSdkSpec.NAME, or React Native
            // cannot match the lookup to getModule.
            moduleInfos.put(
                    NativeChatSdkSpec.NAME,
                    new ReactModuleInfo(
                            NativeChatSdkSpec.NAME,
                            NativeChatSdkSpec.NAME,
                            false, // canOverrideExistingModule
                            false, // needsEagerInit
                            true, // hasConstants
                            false, // isCxxModule
                            true // isTurboModule
            ));
            return moduleInfos;
        };
    }
}
