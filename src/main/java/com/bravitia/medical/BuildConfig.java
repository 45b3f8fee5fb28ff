package com.bravitia.medical;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bravitia.medical";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "bravitiaStaging";
  public static final int VERSION_CODE = 59;
  public static final String VERSION_NAME = "1.0.196";
  public static final String FLAVOR_env = "staging";
  public static final String FLAVOR_brand = "bravitia";
  public static final String API_URL = "https://www.medservice.example/med-api";
  public static final String DEVICE_EMULATOR_URL = "ws://192.168.0.150:48765";
  public static final String BRAND = "bravitia";
  public static final String SIMULATION_MODE = "1";
  public static final String ENABLE_DEV_MODE = "true";
  public static final String TEST_DOCTOR_EMAIL = "";
  public static final String BRANCH_TEST_MODE = "false";
  public static final String TEMPERATURE_UUID = "00002a1c-0000-1000-8000-00805f9b34fb";
  public static final String BATTERY_UUID = "00002a19-0000-1000-8000-00805f9b34fb";
  public static final String SERIAL_UUID = "00002a25-0000-1000-8000-00805f9b34fb";
  public static final String MAC_UUID = "00002a24-0000-1000-8000-00805f9b34fb";
  public static final String RAW_DATA_UUID = "00002a5d-0000-1000-8000-00805f9b34fb";
  public static final String ALERT_UUID = "00002a3f-0000-1000-8000-00805f9b34fb";
  public static final String BLOOD_PRESSURE_UUID = "00002a35-0000-1000-8000-00805f9b34fb";
  public static final String HR_UUID = "00002a37-0000-1000-8000-00805f9b34fb";
  public static final String SPO_UUID = "00002a5f-0000-1000-8000-00805f9b34fb";
  public static final String BLE_FRAME_TRACE = "false";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
