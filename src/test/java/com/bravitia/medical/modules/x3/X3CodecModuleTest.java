/*
 * Checks X3CodecModule, which builds and parses the ring's 16-byte frames through BleSDK. Only one
 * ring at a time may hold the codec. Each built frame's last byte is the low byte of the sum of
 * the first 15, and missing arguments take defaults. parse returns a map per reply, null for a
 * frame whose checksum fails and E_PARSE for input that is not Base64. Some SDK flags are checked
 * after calls, and HRV reply parsing depends on the last MeasureHrv build.
 */
package com.bravitia.medical.modules.x3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravitia.medical.host.AppHost;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.zallelin.blesdkx3.Util.BleSDK;

import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class X3CodecModuleTest {
    /**
     * Every command name that build must accept; each one is built below with no arguments.
     */
    private static final String[] OPERATIONS = {"GetDeviceVersion", "GetDeviceMacAddress", "GetDeviceBatteryLevel",
        "GetRingParams", "SetDeviceTime", "SetPersonalInfo", "MeasureHeartRate", "MeasureSpo2", "MeasureHrv",
        "RealtimePpi", "GetRealtimeTemperature", "RealTimeStep", "SetContinuousSpo2", "OsaSetting", "HistoryHeartRate",
        "HistorySpo2", "HistorySleep", "HistoryActivity", "HistoryTemperature", "HistoryHrv", "HistoryOsa", "HistoryPpi"};

    private X3CodecModule codec;

    @Before
    public void setUp() {
        codec = new AppHost().module("X3Codec");
    }

    /**
     * Maps a method name to the module call; any other name is treated as parse, with args[0] as
     * the Base64 frame.
     */
    private Object call(String method, Object... args) {
        AppHost.Result result = new AppHost.Result();
        switch (method) {
            case "acquire": codec.acquire((String) args[0], result.promise()); break;
            case "release": codec.release((String) args[0], result.promise()); break;
            case "reset": codec.reset(result.promise()); break;
            case "build": codec.build((String) args[0], (ReadableMap) args[1], result.promise()); break;
            default: codec.parse((String) args[0], result.promise());
        }
        return result.outcome();
    }

    private byte[] build(String operation, ReadableMap args) {
        return Base64.getDecoder().decode((String) call("build", operation, args));
    }

    private ReadableMap parse(int... bytes) {
        // Bytes past those given stay zero.
        byte[] frame = new byte[16];
        for (int i = 0; i < bytes.length; i++) frame[i] = (byte) bytes[i];
        // Byte 15 becomes the wrapped sum of bytes 0 to 14, so these frames pass the codec's
        // checksum.
        for (int i = 0; i < 15; i++) frame[15] += frame[i];
        return (ReadableMap) call("parse", Base64.getEncoder().encodeToString(frame));
    }

    @Test
    public void oneRingHoldsTheCodecAndEachCallClearsTheSdkFlags() {
        assertEquals(true, call("acquire", "ring-A"));
        // A second ring is refused while the first holds the codec.
        assertEquals("E_BUSY", call("acquire", "ring-B"));
        BleSDK.isruning = true;
        BleSDK.SetMSpo2_open = true;
        // reset clears the SDK flags but does not release ring-A, as the next acquire shows.
        assertEquals(true, call("reset"));
        assertFalse(BleSDK.isruning || BleSDK.SetMSpo2_open);
        assertEquals("E_BUSY", call("acquire", "ring-B"));
        assertEquals(true, call("release", "ring-A"));
        assertEquals(true, call("acquire", "ring-B"));

        codec.log("ring-B connected");
        // log writes its message under the X3Codec tag.
        assertEquals("ring-B connected", ShadowLog.getLogsForTag("X3Codec").get(0).msg);
    }

    @Test
    public void everyOperationBuildsAChecksummedFrameWithItsArguments() {
        for (String operation : OPERATIONS) {
            byte[] frame = build(operation, null);
            int sum = 0;
            // Summed as signed bytes; the cast keeps only the low 8 bits, matching byte 15.
            for (int i = 0; i < 15; i++) sum += frame[i];
            assertEquals(operation, 16, frame.length);
            assertEquals(operation, (byte) sum, frame[15]);
        }
        // An unknown name is rejected with E_UNKNOWN_COMMAND.
        assertEquals("E_UNKNOWN_COMMAND", call("build", "Reboot", null));

        // Defaults: sex 1, age 30, 170 cm, 70 kg, 70 cm; a measurement of 30 s, enabled.
        assertArrayEquals(new byte[] {1, 30, (byte) 170, 70, 70}, java.util.Arrays.copyOfRange(build("SetPersonalInfo", null), 1, 6));
        byte[] heartRate = build("MeasureHeartRate", null);
        assertEquals(1, heartRate[2]);
        assertEquals(30, heartRate[4]);
        // Building a measurement is expected to leave this SDK flag set.
        assertTrue(BleSDK.StartDeviceMeasurementWithType);
        byte[] personal = build("SetPersonalInfo", JavaOnlyMap.of("sex", 0, "age", 41, "heightCm", 182, "weightKg", 77));
        // Given fields replace the defaults; the unset last field keeps its default of 70.
        assertArrayEquals(new byte[] {0, 41, (byte) 182, 77, 70}, java.util.Arrays.copyOfRange(personal, 1, 6));
        // enable false puts 0 in byte 1 and leaves isruning false.
        assertEquals(0, build("RealTimeStep", JavaOnlyMap.of("enable", false))[1]);
        assertFalse(BleSDK.isruning);
    }

    @Test
    public void hrvFrameCarriesA16BitDurationAndSecondsHaveAFloorOf30() {
        byte[] hrv = build("MeasureHrv", JavaOnlyMap.of("seconds", 300.0));
        // 300 seconds is 0x012C, stored low byte first: 0x2C, then 0x01.
        assertArrayEquals(new byte[] {0x28, 1, 1, 0, 0x2C, 0x01}, java.util.Arrays.copyOf(hrv, 6));
        assertEquals((byte) (0x28 + 1 + 1 + 0x2C + 0x01), hrv[15]);
        // With no arguments the sum 0x28 + 1 + 1 + 30 = 72 = 0x48 fits the 30-second default in
        // the low byte.
        assertEquals(0x48, build("MeasureHrv", null)[15]);
        // 12.7 is raised to the 30-second floor; 45.9 is truncated to 45.
        assertEquals(30, build("MeasureSpo2", JavaOnlyMap.of("seconds", 12.7))[4]);
        assertEquals(45, build("MeasureSpo2", JavaOnlyMap.of("seconds", 45.9))[4]);
    }

    @Test
    public void historyRequestCarriesModeAndSince() {
        byte[] since = build("HistoryTemperature", JavaOnlyMap.of("mode", 2, "since", "2026-03-04 05:06:07"));
        // Byte 1 is the mode, then the year within the century, month, day, hour, minute and
        // second.
        assertArrayEquals(new byte[] {2, 26, 3, 4, 5, 6, 7}, java.util.Arrays.copyOfRange(since, 1, 8));
        byte[] fromStart = build("HistoryTemperature", JavaOnlyMap.of("mode", 200));
        // Mode 200 is sent as 0xC8; with no since value, the six time bytes stay zero.
        assertArrayEquals(new byte[] {(byte) 0xC8, 0, 0, 0, 0, 0, 0}, java.util.Arrays.copyOfRange(fromStart, 1, 8));
    }

    @Test
    public void parseDecodesRepliesAndRefusesBadFrames() {
        ReadableMap battery = parse(0x05, 87);
        assertEquals("GetDeviceBatteryLevel", battery.getString("dataType"));
        assertEquals(87, battery.getDouble("batteryLevel"), 0);
        // A battery reply is complete in a single frame.
        assertTrue(battery.getBoolean("dataEnd"));

        build("MeasureHrv", null);
        // Parsed as HRV only while the last MeasureHrv build enabled it; byte 3 supplies the value
        // 48.
        ReadableMap hrv = parse(0x28, 1, 0, 48, 66);
        assertEquals("MeasureHrv", hrv.getString("dataType"));
        assertEquals(48, hrv.getDouble("hrv"), 0);
        build("MeasureHrv", JavaOnlyMap.of("enable", false));
        // After a build with enable false, the same frame yields no hrv field.
        assertFalse(parse(0x28, 1, 0, 48, 66).hasKey("hrv"));

        ReadableMap first = parse(0x41, 0, 26, 3, 4, 5, 6, 7, 61);
        ReadableMap last = parse(0x41, 1, 26, 3, 4, 5, 11, 7, 64);
        // Each history frame carries one record; dataEnd is false for the first frame and true for
        // the last.
        assertFalse(first.getBoolean("dataEnd"));
        assertTrue(last.getBoolean("dataEnd"));
        ReadableMap record = last.getArray("records").getMap(0);
        // Bytes 2 to 7 decode into the date, with 2000 added to the year byte, and byte 8 gives
        // the heart rate.
        assertEquals("2026-03-04 05:11:07", record.getString("date"));
        assertEquals(64, record.getDouble("heartRate"), 0);

        byte[] badChecksum = new byte[16];
        badChecksum[0] = 0x05;
        // Only byte 0 is set, so byte 15 (zero) fails the checksum and the promise resolves with
        // null instead of rejecting.
        assertNull(call("parse", Base64.getEncoder().encodeToString(badChecksum)));
        // Text that is not Base64 is rejected with E_PARSE.
        assertEquals("E_PARSE", call("parse", "not base64!"));
    }
}
