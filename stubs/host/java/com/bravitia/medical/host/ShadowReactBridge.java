/*
 * Robolectric stand-in for React Native's bridge loader: ReactBridge.staticInit loads the JNI
 * library, which cannot run on a JVM. Does nothing; JsSide plays the bridge's part.
 */
package com.bravitia.medical.host;

import com.facebook.react.bridge.ReactBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ReactBridge.class, isInAndroidSdk = false)
public class ShadowReactBridge {
    @Implementation
    protected static void staticInit() {
    }
}
