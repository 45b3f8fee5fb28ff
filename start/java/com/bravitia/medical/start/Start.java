package com.bravitia.medical.start;

import com.bravitia.medical.host.AppHost;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric boots MainApplication from the manifest, React Native's part builds the
 * native modules from the app's package list, and this plays the JavaScript caller: it lists the
 * modules and asks X3Codec for one command frame.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        AppHost host = new AppHost();
        System.out.println("app: " + host.app.getClass().getName());
        List<String> names = new ArrayList<>();
        for (NativeModule module : host.registry.getAllModules()) {
            names.add(module.getName());
        }
        Collections.sort(names);
        System.out.println("modules: " + String.join(", ", names));
        AppHost.Result frame = new AppHost.Result();
        host.<com.bravitia.medical.modules.x3.X3CodecModule>module("X3Codec")
            .build("MeasureHeartRate", JavaOnlyMap.of("seconds", 45.0), frame.promise());
        System.out.println("X3Codec.build(\"MeasureHeartRate\", {seconds: 45}) -> " + frame.value());
    }
}
