/*
 * Replacement for the X3 ring maker's SDK (com.zallelin.blesdkx3), which no registry serves; written
 * from X3CodecModule's calls alone. The wearer's data that SetPersonalInfo sends.
 */
package com.zallelin.blesdkx3.model;

public class MyPersonalInfo {
    int sex;
    int age;
    int height;
    int weight;
    int stepLength;

    public void setSex(int sex) { this.sex = sex; }
    public void setAge(int age) { this.age = age; }
    public void setHeight(int height) { this.height = height; }
    public void setWeight(int weight) { this.weight = weight; }
    public void setStepLength(int stepLength) { this.stepLength = stepLength; }

    /** Frame bytes 1-5: sex, age, height (cm), weight (kg), step length (cm). */
    public int[] fields() {
        return new int[] {sex, age, height, weight, stepLength};
    }
}
