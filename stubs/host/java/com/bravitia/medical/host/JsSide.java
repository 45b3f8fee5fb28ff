/*
 * Stand-in for React Native's JavaScript side, which runs in Hermes (native code) and cannot run on a
 * JVM. It hands a React context a CatalystInstance whose JS modules record every call they receive
 * (RCTDeviceEventEmitter.emit, AppRegistry.startHeadlessTask, ...), whose native modules come from
 * the registry React Native built from the app's packages, and whose queues run on the main looper.
 */
package com.bravitia.medical.host;

import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModuleRegistry;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

public final class JsSide {

    /** One call that reached JavaScript: module, method and arguments. */
    public static final class Call {
        public final String module;
        public final String method;
        public final List<Object> args;

        Call(String module, String method, Object[] args) {
            this.module = module;
            this.method = method;
            this.args = args == null ? List.of() : Arrays.asList(args);
        }

        @Override
        public String toString() {
            return module + "." + method + args;
        }
    }

    public final List<Call> calls = new CopyOnWriteArrayList<>();

    /** The calls JS received for one module method, in order. */
    public List<Call> calls(String module, String method) {
        List<Call> found = new ArrayList<>();
        for (Call call : calls) {
            if (call.module.equals(module) && call.method.equals(method)) found.add(call);
        }
        return found;
    }

    /** Gives the context this JS side, with the native modules of the registry. */
    public void attach(BridgeReactContext context, NativeModuleRegistry registry) {
        Handler main = new Handler(Looper.getMainLooper());
        MessageQueueThread queue = proxy(MessageQueueThread.class, (p, method, args) -> {
            switch (method.getName()) {
                case "runOnQueue":
                    return main.post((Runnable) args[0]);
                case "callOnQueue":
                    FutureTask<?> task = new FutureTask<>((java.util.concurrent.Callable<?>) args[0]);
                    main.post(task);
                    return task;
                case "isOnThread":
                    return Looper.myLooper() == Looper.getMainLooper();
                default:
                    return defaultValue(method.getReturnType());
            }
        });
        ReactQueueConfiguration queues = proxy(ReactQueueConfiguration.class,
            (p, method, args) -> method.getReturnType() == MessageQueueThread.class ? queue : null);
        context.initializeWithInstance(proxy(CatalystInstance.class, (p, method, args) -> {
            switch (method.getName()) {
                case "getReactQueueConfiguration":
                    return queues;
                case "getJSModule":
                    return jsModule((Class<?>) args[0]);
                case "getNativeModule":
                    return args[0] instanceof String ? registry.getModule((String) args[0])
                        : registry.getModule((Class) args[0]);
                case "hasNativeModule":
                    return registry.hasModule((Class) args[0]);
                case "getNativeModules":
                    return registry.getAllModules();
                default:
                    return defaultValue(method.getReturnType());
            }
        }));
    }

    private Object jsModule(Class<?> type) {
        return proxy(type, (p, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
            calls.add(new Call(type.getSimpleName(), method.getName(), args));
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        return null;
    }
}
