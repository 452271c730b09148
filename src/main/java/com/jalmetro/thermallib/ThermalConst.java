package com.jalmetro.thermallib;

/**
 * constant values
 */
public class ThermalConst {
    /**
     * Only Thermal_Unit_US switches temperatures to Fahrenheit; distances stay in millimetres only
     * for Thermal_Unit_Metric.
     */
    public static final int Thermal_Unit_Metric = 0x00;
    public static final int Thermal_Unit_US = 0x01;

    /**
     * Sentinel far outside any real reading; test the judgement rather than comparing against this
     * value.
     */
    public static final double Thermal_Invalid_Temp = -100000000.0;
    /**
     * These defaults are Celsius and are used unchanged in US mode, so set boundaries in
     * Fahrenheit after switching units.
     */
    public static final double Thermal_Default_Fever_Threshold = 37.0;
    public static final double Thermal_Default_Boundary_Low = 32.0;
    public static final double Thermal_Default_Boundary_High = 40.0;

    /**temperature of the point is not measurable*/
    public static final int Thermal_Judgement_Illegal_Temp = -2;
    /**temperature of the point is beyond boundary*/
    public static final int Thermal_Judgement_Beyond_Boundary = -1;
    /**normal temperature*/
    public static final int Thermal_Judgement_Normal = 0;
    /**temperature exceeded the fever threshold*/
    public static final int Thermal_Judgement_Fever = 1;

    /**no gesture*/
    public static final int GESTURE_IDLE = 0x00;
    /**left swipe*/
    public static final int GESTURE_L_SWIPE = 0x01;
    /**right swipe*/
    public static final int GESTURE_R_SWIPE = 0x02;
    /**hold side (left) */
    public static final int GESTURE_L_HOLD = 0x03;
    /**hold side (right) */
    public static final int GESTURE_R_HOLD = 0x04;
    /**fast swipe*/
    public static final int GESTURE_FAST = 0x05;
}
