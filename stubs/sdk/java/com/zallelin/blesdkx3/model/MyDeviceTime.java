/*
 * Replacement for the X3 ring maker's SDK (com.zallelin.blesdkx3), which no registry serves; written
 * from X3CodecModule's calls alone. The wall-clock time that SetDeviceTime sends.
 */
package com.zallelin.blesdkx3.model;

public class MyDeviceTime {
    int year;
    int month;
    int day;
    int hour;
    int minute;
    int second;

    public void setYear(int year) { this.year = year; }
    public void setMonth(int month) { this.month = month; }
    public void setDay(int day) { this.day = day; }
    public void setHour(int hour) { this.hour = hour; }
    public void setMinute(int minute) { this.minute = minute; }
    public void setSecond(int second) { this.second = second; }

    /** Frame bytes 1-6: year since 2000, month, day, hour, minute, second. */
    public int[] fields() {
        return new int[] {year - 2000, month, day, hour, minute, second};
    }
}
