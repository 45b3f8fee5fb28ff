/*
 * Replacement for the X3 ring maker's SDK (com.zallelin.blesdkx3), which no registry serves; written
 * from X3CodecModule's calls alone. The measurement types that SetDeviceMeasurementWithType takes.
 */
package com.zallelin.blesdkx3.model;

public enum AutoTestMode {
    AutoHeartRate(2),
    AutoSpo2(3);

    /** The type byte in a measurement frame; 1 is HRV, which X3CodecModule builds by hand. */
    public final int code;

    AutoTestMode(int code) {
        this.code = code;
    }
}
