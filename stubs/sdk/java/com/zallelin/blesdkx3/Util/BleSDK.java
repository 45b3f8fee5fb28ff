/*
 * Replacement for the X3 ring maker's SDK (com.zallelin.blesdkx3), which no registry serves; written
 * from X3CodecModule's calls alone, with only the members it uses. Every command is one 16-byte
 * frame, the layout X3CodecModule builds for MeasureHrv: byte 0 the command, parameters in bytes
 * 1-14, byte 15 the low byte of the sum of bytes 0-14. The ring answers under the same command byte.
 */
package com.zallelin.blesdkx3.Util;

import com.zallelin.blesdkx3.callback.DataListener2301;
import com.zallelin.blesdkx3.model.AutoTestMode;
import com.zallelin.blesdkx3.model.MyDeviceTime;
import com.zallelin.blesdkx3.model.MyPersonalInfo;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BleSDK {

    /** Real-time step streaming is on: a step reply then carries values, else it acknowledges. */
    public static boolean isruning = false;
    /** A measurement is running: a measurement reply then carries values, else it acknowledges a stop. */
    public static boolean StartDeviceMeasurementWithType = false;
    /** A continuous-SpO2 setting awaits its acknowledgement. */
    public static boolean SetMSpo2 = false;
    /** Continuous SpO2 is on: the ring pushes readings under its command. */
    public static boolean SetMSpo2_open = false;
    public static boolean startBloodsugar = false;

    private static final int SET_TIME = 0x01, SET_PERSONAL_INFO = 0x02, GET_VERSION = 0x03, GET_MAC = 0x04,
            GET_BATTERY = 0x05, GET_RING_PARAMS = 0x06, MEASURE = 0x28, REALTIME_PPI = 0x30,
            REALTIME_TEMPERATURE = 0x31, REALTIME_STEP = 0x32, CONTINUOUS_SPO2 = 0x33, OSA_SETTING = 0x34,
            HISTORY_HEART_RATE = 0x41, HISTORY_SPO2 = 0x42, HISTORY_SLEEP = 0x43, HISTORY_ACTIVITY = 0x44,
            HISTORY_TEMPERATURE = 0x45, HISTORY_HRV = 0x46, HISTORY_OSA = 0x47, HISTORY_PPI = 0x48;

    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Replies by command byte (measurements by command and type byte): the operation's name, then
     * its values as name@offset+length, little-endian, "/n" divides, ":dots" and ":mac" format the
     * bytes. History values are offset from byte 8, after the flag and the record time.
     */
    private static final Map<Integer, String[]> REPLIES = new HashMap<>();

    static {
        reply(SET_TIME, "SetDeviceTime");
        reply(SET_PERSONAL_INFO, "SetPersonalInfo");
        reply(GET_VERSION, "GetDeviceVersion", "deviceVersion@1+3:dots");
        reply(GET_MAC, "GetDeviceMacAddress", "macAddress@1+6:mac");
        reply(GET_BATTERY, "GetDeviceBatteryLevel", "batteryLevel@1+1");
        reply(GET_RING_PARAMS, "GetRingParams", "ringSize@1+1", "ringColor@2+1");
        reply(MEASURE << 8 | 1, "MeasureHrv", "hrv@3+1", "heartRate@4+1");
        reply(MEASURE << 8 | AutoTestMode.AutoHeartRate.code, "MeasureHeartRate", "heartRate@3+1");
        reply(MEASURE << 8 | AutoTestMode.AutoSpo2.code, "MeasureSpo2", "spo2@3+1");
        reply(REALTIME_PPI, "RealtimePpi", "ppi@1+2");
        reply(REALTIME_TEMPERATURE, "GetRealtimeTemperature", "temperature@1+2/10");
        reply(REALTIME_STEP, "RealTimeStep", "step@1+4", "calories@5+2/10", "distance@7+2/100", "temperature@9+2/10");
        reply(CONTINUOUS_SPO2, "SetContinuousSpo2", "spo2@1+1");
        reply(OSA_SETTING, "OsaSetting");
        reply(HISTORY_HEART_RATE, "HistoryHeartRate", "heartRate@8+1");
        reply(HISTORY_SPO2, "HistorySpo2", "spo2@8+1");
        reply(HISTORY_SLEEP, "HistorySleep", "sleepMinutes@8+2", "deepSleepMinutes@10+2");
        reply(HISTORY_ACTIVITY, "HistoryActivity", "step@8+4", "calories@12+2/10");
        reply(HISTORY_TEMPERATURE, "HistoryTemperature", "temperature@8+2/10");
        reply(HISTORY_HRV, "HistoryHrv", "hrv@8+1", "heartRate@9+1");
        reply(HISTORY_OSA, "HistoryOsa", "osaEvents@8+1", "lowestSpo2@9+1");
        reply(HISTORY_PPI, "HistoryPpi", "ppi@8+2");
    }

    private static void reply(int key, String... spec) {
        REPLIES.put(key, spec);
    }

    public static byte[] GetDeviceVersion() { return frame(GET_VERSION); }
    public static byte[] GetDeviceMacAddress() { return frame(GET_MAC); }
    public static byte[] GetDeviceBatteryLevel() { return frame(GET_BATTERY); }
    public static byte[] CMD_Get_the_basic_parameters_of_the_ring() { return frame(GET_RING_PARAMS); }
    public static byte[] Get_Real_time_temperature() { return frame(REALTIME_TEMPERATURE); }

    public static byte[] SetDeviceTime(MyDeviceTime time) { return frame(SET_TIME, time.fields()); }
    public static byte[] SetPersonalInfo(MyPersonalInfo info) { return frame(SET_PERSONAL_INFO, info.fields()); }

    /** Bytes 1-2: type and enable; bytes 4-5: duration in seconds, little-endian. */
    public static byte[] SetDeviceMeasurementWithType(AutoTestMode mode, long seconds, boolean enable) {
        SetMSpo2 = false;
        StartDeviceMeasurementWithType = enable;
        return frame(MEASURE, mode.code, flag(enable), 0, (int) seconds & 0xFF, (int) (seconds >> 8) & 0xFF);
    }

    public static byte[] CMD_Realtime_ppi(boolean enable) { return frame(REALTIME_PPI, flag(enable)); }

    public static byte[] RealTimeStep(boolean enable, boolean withTemperature) {
        isruning = enable;
        return frame(REALTIME_STEP, flag(enable), flag(withTemperature));
    }

    public static byte[] SetMSpo2(boolean enable) {
        SetMSpo2 = true;
        SetMSpo2_open = enable;
        return frame(CONTINUOUS_SPO2, flag(enable));
    }

    public static byte[] SetOSA(boolean enable) { return frame(OSA_SETTING, flag(enable)); }

    public static byte[] GetDynamicHRWithMode(byte mode, String since) { return history(HISTORY_HEART_RATE, mode, since); }
    public static byte[] Oxygen_data(byte mode, String since) { return history(HISTORY_SPO2, mode, since); }
    public static byte[] GetDetailSleepDataWithMode(byte mode, String since) { return history(HISTORY_SLEEP, mode, since); }
    public static byte[] GetTotalActivityDataWithMode(byte mode, String since) { return history(HISTORY_ACTIVITY, mode, since); }
    public static byte[] GetTemperature_historyData(byte mode, String since) { return history(HISTORY_TEMPERATURE, mode, since); }
    public static byte[] GetHRVDataWithMode(byte mode, String since) { return history(HISTORY_HRV, mode, since); }
    public static byte[] OSA(byte mode, String since) { return history(HISTORY_OSA, mode, since); }
    public static byte[] Read_PPI(byte mode, String since) { return history(HISTORY_PPI, mode, since); }

    /** Byte 1: the mode; bytes 2-7: the time to read from as in MyDeviceTime, all zero to read from the start. */
    private static byte[] history(int command, byte mode, String since) {
        int[] params = new int[7];
        params[0] = mode;
        if (!since.isEmpty()) {
            LocalDateTime time = LocalDateTime.parse(since, DateTimeFormatter.ofPattern(TIME_FORMAT));
            int[] fields = {time.getYear() - 2000, time.getMonthValue(), time.getDayOfMonth(),
                time.getHour(), time.getMinute(), time.getSecond()};
            System.arraycopy(fields, 0, params, 1, fields.length);
        }
        return frame(command, params);
    }

    private static int flag(boolean value) {
        return value ? 1 : 0;
    }

    private static byte[] frame(int command, int... params) {
        byte[] frame = new byte[16];
        frame[0] = (byte) command;
        for (int i = 0; i < params.length; i++) {
            frame[i + 1] = (byte) params[i];
        }
        frame[15] = checksum(frame);
        return frame;
    }

    private static byte checksum(byte[] frame) {
        int sum = 0;
        for (int i = 0; i < 15; i++) {
            sum += frame[i];
        }
        return (byte) sum;
    }

    /**
     * Decodes one reply frame and hands the listener its map; delivers nothing for a frame of the
     * wrong length or checksum, or with a command it does not know.
     */
    public static void DataParsingWithData(byte[] frame, DataListener2301 listener) {
        if (frame.length != 16 || checksum(frame) != frame[15]) {
            return;
        }
        int command = frame[0] & 0xFF;
        String[] spec = REPLIES.get(command == MEASURE ? MEASURE << 8 | frame[1] : command);
        if (spec == null) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("dataType", spec[0]);
        map.put("dataEnd", true);
        if (command >= HISTORY_HEART_RATE) {
            map.put("dataEnd", frame[1] == 1);
            List<Object> records = new ArrayList<>();
            if (number(frame, 2, 6) != 0) {
                Map<String, Object> record = values(frame, spec);
                record.put("date", String.format("%04d-%02d-%02d %02d:%02d:%02d", 2000 + frame[2],
                    frame[3], frame[4], frame[5], frame[6], frame[7]));
                records.add(record);
            }
            map.put("records", records);
        } else if (carriesValues(command)) {
            map.putAll(values(frame, spec));
        }
        listener.dataCallback(map);
    }

    /** Whether a reply carries values or only acknowledges a setting, by the flags the builders set. */
    private static boolean carriesValues(int command) {
        switch (command) {
            case MEASURE:
                return StartDeviceMeasurementWithType;
            case REALTIME_STEP:
                return isruning;
            case CONTINUOUS_SPO2:
                boolean reading = !SetMSpo2 && SetMSpo2_open;
                SetMSpo2 = false;
                return reading;
            case SET_TIME:
            case SET_PERSONAL_INFO:
            case OSA_SETTING:
                return false;
            default:
                return true;
        }
    }

    private static Map<String, Object> values(byte[] frame, String[] spec) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 1; i < spec.length; i++) {
            String[] parts = spec[i].split("[@+/:]");
            int offset = Integer.parseInt(parts[1]);
            int length = Integer.parseInt(parts[2]);
            Object value;
            if (spec[i].endsWith(":dots") || spec[i].endsWith(":mac")) {
                StringBuilder text = new StringBuilder();
                for (int b = offset; b < offset + length; b++) {
                    if (b > offset) text.append(spec[i].endsWith(":mac") ? ":" : ".");
                    text.append(spec[i].endsWith(":mac") ? String.format("%02X", frame[b]) : String.valueOf(frame[b] & 0xFF));
                }
                value = text.toString();
            } else if (spec[i].contains("/")) {
                value = number(frame, offset, length) / Double.parseDouble(parts[3]);
            } else {
                value = (int) number(frame, offset, length);
            }
            values.put(parts[0], value);
        }
        return values;
    }

    private static long number(byte[] frame, int offset, int length) {
        long value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = value << 8 | (frame[offset + i] & 0xFF);
        }
        return value;
    }
}
