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
import com.facebook.react.bridge.Promise;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;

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
        private Object value;
        private String code;

        /** Runs what the main looper holds, as the UI thread would, then gives the resolved value. */
        public Object value() {
            ShadowLooper.idleMainLooper();
            return value;
        }

        /** The rejection's code if the promise was rejected, else the resolved value. */
        public Object outcome() {
            Object resolved = value();
            return code != null ? code : resolved;
        }

        /**
         * A promise as JS hands it to a @ReactMethod (React Native's own PromiseImpl builds its
         * rejections in native maps). A rejection keeps its code, the first of two or more strings.
         */
        public Promise promise() {
            return (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("resolve")) {
                        value = args[0];
                    } else if (method.getName().equals("reject")) {
                        code = args.length > 1 && args[0] instanceof String ? (String) args[0] : "E_UNKNOWN";
                    }
                    return null;
                });
        }
    }
}
