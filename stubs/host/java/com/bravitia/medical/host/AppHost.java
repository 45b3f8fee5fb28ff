/*
 * Plays React Native's part in starting the app's native modules, which on a phone happens in the
 * native runtime: takes the MainApplication that Robolectric created from the manifest, builds the
 * native module registry from its ReactNativeHost's package list as React Native does, and gives
 * the React context a JsSide in place of the JavaScript engine.
 */
package com.bravitia.medical.host;

import android.app.Application;

import com.facebook.react.NativeModuleRegistryBuilder;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NativeModuleRegistry;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

public final class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final BridgeReactContext context = new BridgeReactContext(app);
    public final JsSide js = new JsSide();
    public final NativeModuleRegistry registry;

    public AppHost() {
        // React Native's feature flags come from its C++ side; these are its Java defaults.
        ReactNativeFeatureFlagsForTests.INSTANCE.setUp();
        ReactInstanceManager manager = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager();
        NativeModuleRegistryBuilder builder = new NativeModuleRegistryBuilder(context, manager);
        for (ReactPackage reactPackage : manager.getPackages()) {
            builder.processPackage(reactPackage);
        }
        registry = builder.build();
        js.attach(context, registry);
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        return (T) context.getNativeModule(name);
    }

    /** What a JS promise settled with: the value, or the rejection's code. */
    public static final class Result {
        public final List<Object> values = new ArrayList<>();
        public String rejected;

        public Object value() {
            ShadowLooper.idleMainLooper();
            return values.isEmpty() ? null : values.get(0);
        }
    }

    /** A promise as JS hands it to a @ReactMethod. */
    public static PromiseImpl promise(Result result) {
        return new PromiseImpl(args -> result.values.add(args[0]),
            args -> result.rejected = ((com.facebook.react.bridge.ReadableMap) args[0]).getString("code"));
    }
}
