/*
 * Bridges a vendor X3 ring SDK to React Native as a pure byte codec. `build` maps an operation
 * name and optional JS arguments to a command frame and returns it as base64, while `parse`
 * decodes one base64 frame through the SDK parser and turns the resulting Java map into a JS map.
 * Every method that touches SDK statics runs under one static lock, so builds, parses and flag
 * resets never interleave. `acquire` and `release` record which device currently holds the codec,
 * and each of them clears the SDK's measurement flags; `build` and `parse` do not consult the
 * holder.
 */
package com.bravitia.medical.modules.x3;

import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.zallelin.blesdkx3.Util.BleSDK;
import com.zallelin.blesdkx3.callback.DataListener2301;

import java.util.List;
import java.util.Map;

/**
 * Pure byte codec over the vendor X3 SDK. Holds no BLE connection and makes
 * no connection-side calls: command bytes are built by {@link BleSDK}, notify
 * frames are parsed by {@link BleSDK#DataParsingWithData}, and decoded samples
 * are emitted as key/value {@link WritableMap}s.
 *
 * <p>The vendor SDK keeps parser state in statics, so only one ring may hold
 * the codec at a time (see {@link #acquire}).
 */
public class X3CodecModule extends ReactContextBaseJavaModule {

    /**
     * Returned by `getName`, so JS finds the module under this name; also used as the logcat tag.
     */
    public static final String NAME = "X3Codec";

    /**
     * Static, so it serializes calls across every instance of this module, not just this one.
     */
    private static final Object LOCK = new Object();
    /**
     * Null means free. Only `acquire` sets it, and only a `release` with an equal id clears it.
     */
    private String currentDeviceId = null;

    public X3CodecModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void acquire(String deviceId, Promise promise) {
        synchronized (LOCK) {
            if (currentDeviceId != null && !currentDeviceId.equals(deviceId)) {
                promise.reject("E_BUSY", "X3 codec is held by " + currentDeviceId + "; the vendor SDK keeps parser state in statics and cannot serve two rings at once");
                return;
            }

            currentDeviceId = deviceId;
            resetSdkState();
            promise.resolve(true);
        }
    }

    @ReactMethod
    public void release(String deviceId, Promise promise) {
        synchronized (LOCK) {
            if (currentDeviceId != null && currentDeviceId.equals(deviceId)) {
                currentDeviceId = null;
            }

            resetSdkState();
            promise.resolve(true);
        }
    }

    @ReactMethod
    public void log(String message) {
        Log.i(NAME, message);
    }

    @ReactMethod
    public void reset(Promise promise) {
        synchronized (LOCK) {
            resetSdkState();
            promise.resolve(true);
        }
    }

    /**
     * Every caller already holds `LOCK`. These are the same statics the `MeasureHrv` branch sets
     * by hand.
     */
    private void resetSdkState() {
        // Clears the vendor SDK's static measurement flags.
        BleSDK.isruning = false;
        BleSDK.StartDeviceMeasurementWithType = false;
        BleSDK.SetMSpo2 = false;
        BleSDK.SetMSpo2_open = false;
        BleSDK.startBloodsugar = false;
    }

    /**
     * Build outbound X3 command bytes for an operation name; the frame is
     * returned to TS as base64.
     */
    @ReactMethod
    public void build(String operation, ReadableMap args, Promise promise) {
        // An unknown name rejects with `E_UNKNOWN_COMMAND`. Anything thrown while reading
        // arguments or building, such as a key with the wrong JS type, rejects with `E_BUILD`.
        // `NO_WRAP` keeps the base64 free of line breaks.
        synchronized (LOCK) {
            try {
                Log.i(NAME, "build " + operation);
                byte[] frame = buildFrame(operation, args);
                if (frame == null) {
                    promise.reject("E_UNKNOWN_COMMAND", "Unsupported X3 command: " + operation);
                    return;
                }

                promise.resolve(Base64.encodeToString(frame, Base64.NO_WRAP));
            } catch (Throwable error) {
                promise.reject("E_BUILD", "Failed to build " + operation + ": " + error, error);
            }
        }
    }

    /**
     * Select the vendor builder for an operation name. Returns null when the op
     * has no builder so {@link #build} can reject explicitly instead of guessing.
     */
    private byte[] buildFrame(String operation, ReadableMap args) {
        // Switching on a null operation throws `NullPointerException`, which `build` reports as
        // `E_BUILD`.
        switch (operation) {
            case "GetDeviceVersion":
                return BleSDK.GetDeviceVersion();
            case "GetDeviceMacAddress":
                return BleSDK.GetDeviceMacAddress();
            case "GetDeviceBatteryLevel":
                return BleSDK.GetDeviceBatteryLevel();
            case "GetRingParams":
                return BleSDK.CMD_Get_the_basic_parameters_of_the_ring();

            case "SetDeviceTime": {
                // Uses the phone's current instant in its default time zone; the args map is
                // ignored here.
                java.util.Calendar calendar = java.util.Calendar.getInstance();
                com.zallelin.blesdkx3.model.MyDeviceTime deviceTime = new com.zallelin.blesdkx3.model.MyDeviceTime();
                deviceTime.setYear(calendar.get(java.util.Calendar.YEAR));
                // `Calendar.MONTH` counts from zero, so January becomes 1.
                deviceTime.setMonth(calendar.get(java.util.Calendar.MONTH) + 1);
                deviceTime.setDay(calendar.get(java.util.Calendar.DAY_OF_MONTH));
                deviceTime.setHour(calendar.get(java.util.Calendar.HOUR_OF_DAY));
                deviceTime.setMinute(calendar.get(java.util.Calendar.MINUTE));
                deviceTime.setSecond(calendar.get(java.util.Calendar.SECOND));
                return BleSDK.SetDeviceTime(deviceTime);
            }

            case "SetPersonalInfo": {
                com.zallelin.blesdkx3.model.MyPersonalInfo info = new com.zallelin.blesdkx3.model.MyPersonalInfo();
                // Each missing key falls back to its own default: sex 1, age 30, height 170,
                // weight 70, step length 70.
                info.setSex(args != null && args.hasKey("sex") ? args.getInt("sex") : 1);
                info.setAge(args != null && args.hasKey("age") ? args.getInt("age") : 30);
                info.setHeight(args != null && args.hasKey("heightCm") ? args.getInt("heightCm") : 170);
                info.setWeight(args != null && args.hasKey("weightKg") ? args.getInt("weightKg") : 70);
                info.setStepLength(args != null && args.hasKey("stepLengthCm") ? args.getInt("stepLengthCm") : 70);
                return BleSDK.SetPersonalInfo(info);
            }

            case "MeasureHeartRate":
                // Duration goes through `seconds`, so it is never below 30, and measurement is on
                // unless `enable` is false.
                return BleSDK.SetDeviceMeasurementWithType(com.zallelin.blesdkx3.model.AutoTestMode.AutoHeartRate, seconds(args), bool(args, "enable", true));
            case "MeasureSpo2":
                return BleSDK.SetDeviceMeasurementWithType(com.zallelin.blesdkx3.model.AutoTestMode.AutoSpo2, seconds(args), bool(args, "enable", true));

            case "MeasureHrv": {
                // Built by hand: command 0x28, enable flag, duration in bytes 4-5
                // (little-endian), and a sum checksum of bytes 0-14 in the last byte.
                boolean enabled = bool(args, "enable", true);
                // New Java arrays are zero-filled, so byte 3 and bytes 6 to 14 stay 0.
                byte[] body = new byte[16];
                body[0] = 0x28;
                body[1] = 0x01;
                body[2] = (byte) (enabled ? 1 : 0);
                // Only the low 16 bits reach the frame. For example, 70000 is written as 4464,
                // which is 0x1170.
                long duration = seconds(args);
                body[4] = (byte) (duration & 0xFF);
                body[5] = (byte) ((duration >> 8) & 0xFF);
                int checksum = 0;
                for (int i = 0; i < 15; i++) {
                    // Bytes are signed, so values above 127 add negatively, but masking the total
                    // with 0xFF still gives the unsigned sum mod 256. For example, enable with 30
                    // s gives 0x28+0x01+0x01+0x1E = 0x48.
                    checksum = checksum + body[i];
                }

                body[15] = (byte) (checksum & 0xFF);
                // The frame skips the SDK builder, so the SDK's static measurement flags are set
                // here directly.
                BleSDK.SetMSpo2 = false;
                BleSDK.StartDeviceMeasurementWithType = enabled;
                return body;
            }

            case "RealtimePpi":
                return BleSDK.CMD_Realtime_ppi(bool(args, "enable", true));
            case "GetRealtimeTemperature":
                return BleSDK.Get_Real_time_temperature();
            case "RealTimeStep":
                return BleSDK.RealTimeStep(bool(args, "enable", true), bool(args, "withTemp", true));

            case "SetContinuousSpo2":
                return BleSDK.SetMSpo2(bool(args, "enable", true));
            case "OsaSetting":
                return BleSDK.SetOSA(bool(args, "enable", true));

            case "HistoryHeartRate":
                // Each history query passes the `mode` byte and the `since` string through
                // unchanged, with defaults of 0 and "".
                return BleSDK.GetDynamicHRWithMode(mode(args), since(args));
            case "HistorySpo2":
                return BleSDK.Oxygen_data(mode(args), since(args));
            case "HistorySleep":
                return BleSDK.GetDetailSleepDataWithMode(mode(args), since(args));
            case "HistoryActivity":
                return BleSDK.GetTotalActivityDataWithMode(mode(args), since(args));
            case "HistoryTemperature":
                return BleSDK.GetTemperature_historyData(mode(args), since(args));
            case "HistoryHrv":
                return BleSDK.GetHRVDataWithMode(mode(args), since(args));
            case "HistoryOsa":
                return BleSDK.OSA(mode(args), since(args));
            case "HistoryPpi":
                return BleSDK.Read_PPI(mode(args), since(args));

            // Returning null makes `build` reject rather than send an empty frame.
            default:
                return null;
        }
    }

    /**
     * `getBoolean` throws on a non-boolean value, and `build` turns that into `E_BUILD`.
     */
    private static boolean bool(ReadableMap args, String key, boolean fallback) {
        return args != null && args.hasKey(key) ? args.getBoolean(key) : fallback;
    }

    private static long seconds(ReadableMap args) {
        // The cast truncates toward zero, and anything under 30, negatives included, becomes 30.
        // For example, 12.9 becomes 12 and then 30, while 45.7 becomes 45.
        long requested = args != null && args.hasKey("seconds") ? (long) args.getDouble("seconds") : 30;
        return Math.max(30, requested);
    }

    private static byte mode(ReadableMap args) {
        // The cast keeps the low 8 bits, so 257 becomes 1 and 255 becomes -1.
        return (byte) (args != null && args.hasKey("mode") ? args.getInt("mode") : 0);
    }

    private static String since(ReadableMap args) {
        // A key present with a null value also yields "".
        return args != null && args.hasKey("since") && args.getString("since") != null ? args.getString("since") : "";
    }

    /**
     * Decode one reassembled data frame (base64 in) and resolve the sample map,
     * or null when the vendor parser produced none.
     */
    @ReactMethod
    public void parse(String base64Frame, Promise promise) {
        // Like `build`, it holds `LOCK` because the SDK parser keeps static state between frames.
        synchronized (LOCK) {
            try {
                // Single-element arrays let the anonymous listener write results that the
                // enclosing method can read. Only values set before `DataParsingWithData` returns
                // reach the promise.
                final WritableMap[] result = new WritableMap[1];
                final String[] summary = new String[1];
                // Malformed base64 throws `IllegalArgumentException`, which is reported as
                // `E_PARSE`.
                byte[] frame = Base64.decode(base64Frame, Base64.NO_WRAP);
                BleSDK.DataParsingWithData(frame, new DataListener2301() {
                    @Override
                    public void dataCallback(Map<String, Object> data) {
                        // If the callback fires more than once, the last call wins. A later null
                        // clears `result` but leaves an earlier summary in place.
                        result[0] = data == null ? null : toWritableMap(data);
                        if (data == null) {
                            return;
                        }

                        summary[0] = "dataType=" + data.get("dataType") + " dataEnd=" + data.get("dataEnd");
                    }

                    @Override
                    public void dataCallback(byte[] raw) {
                    }
                });
                // The summary slot is only filled when the parser delivered a map. When it stays
                // null, the raw frame is logged as hex instead.
                Log.i(NAME, summary[0] == null ? "parse undecoded " + toHex(frame) : "parse " + summary[0]);

                // With no decoded map this resolves null, which JS receives as null.
                promise.resolve(result[0]);
            } catch (Throwable error) {
                promise.reject("E_PARSE", "Failed to parse frame: " + error, error);
            }
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // `%02x` on a `Byte` prints it unsigned, so -1 becomes "ff".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Recurses through `put` and `toWritableArray` for nested maps and lists.
     */
    private static WritableMap toWritableMap(Map<String, Object> map) {
        WritableMap writable = Arguments.createMap();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            put(writable, entry.getKey(), entry.getValue());
        }

        return writable;
    }

    /**
     * Numbers become doubles, so a long above 2^53 loses precision. Types not handled here, arrays
     * included, are stored as their `String.valueOf` text.
     */
    private static void put(WritableMap writable, String key, Object value) {
        if (value == null) {
            writable.putNull(key);
        } else if (value instanceof String) {
            writable.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            writable.putBoolean(key, (Boolean) value);
        } else if (value instanceof Number) {
            writable.putDouble(key, ((Number) value).doubleValue());
        } else if (value instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> nested = (Map<String, Object>) value;
            writable.putMap(key, toWritableMap(nested));
        } else if (value instanceof List) {
            // The unchecked cast is harmless here because every element is read only as `Object`.
            writable.putArray(key, toWritableArray((List<Object>) value));
        } else {
            writable.putString(key, String.valueOf(value));
        }
    }

    /**
     * Applies the same type rules as `put`, pushing elements in list order.
     */
    private static WritableArray toWritableArray(List<Object> list) {
        WritableArray writable = Arguments.createArray();
        for (Object value : list) {
            if (value == null) {
                writable.pushNull();
            } else if (value instanceof String) {
                writable.pushString((String) value);
            } else if (value instanceof Boolean) {
                writable.pushBoolean((Boolean) value);
            } else if (value instanceof Number) {
                writable.pushDouble(((Number) value).doubleValue());
            } else if (value instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> nested = (Map<String, Object>) value;
                writable.pushMap(toWritableMap(nested));
            } else if (value instanceof List) {
                writable.pushArray(toWritableArray((List<Object>) value));
            } else {
                writable.pushString(String.valueOf(value));
            }
        }

        return writable;
    }
}
