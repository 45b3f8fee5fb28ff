/*
 * Robolectric stand-in for SoLoader's native loading: there is no native library directory on a
 * JVM. init does nothing and loadLibrary reports success without loading; the native code those
 * libraries hold is played by the other stand-ins here.
 */
package com.bravitia.medical.host;

import android.content.Context;

import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SoLoader.class, isInAndroidSdk = false)
public class ShadowSoLoader {
    @Implementation
    protected static void init(Context context, ExternalSoMapping mapping) {
    }

    @Implementation
    protected static void init(Context context, boolean nativeExopackage) {
    }

    @Implementation
    protected static boolean loadLibrary(String name) {
        return true;
    }
}
