package com.jalmetro.thermallib;

import android.graphics.PointF;

/**
 * Instances are built only inside this package, already converted to the controller's unit and
 * shifted by its temperature offset at creation time.
 */
public class TemperatureResult {
    /**
     * Normalised position inside the IR frame, each coordinate in 0..1, or (-1, -1) when the
     * result is illegal.
     */
    protected PointF _point;

    /**original temperature from IR camera*/
    protected double _tempRaw;

    /**temperature estimated by elo algorithm*/
    protected double _tempArm;

    /**temperature 1)Thermal_Unit_Metric, 2)Thermal_Unit_US*/
    protected int _unit = ThermalConst.Thermal_Unit_Metric;

    /**temperature judgement
     * Thermal_Judgement_Illegal_Temp: temperature of the point is not measurable;
     * Thermal_Judgement_Beyond_Boundary: temperature beyond boundary;
     * Thermal_Judgement_Normal: normal temperature;
     * Thermal_Judgement_Fever : temperature >= fever threshold.*/
    protected int _judgement = ThermalConst.Thermal_Judgement_Illegal_Temp;

    /**
     * Package-private so only the controller creates results; no argument is checked here.
     */
    TemperatureResult(double tempRaw, double tempArm, PointF point, int unit, int judge){
        _tempRaw = tempRaw;
        _tempArm = tempArm;
        _point = point;
        _unit = unit;
        _judgement = judge;
    }

    /**
     * Example: pixel (80, 60) of the 160x120 frame is reported as (0.5, 0.5).
     */
    public PointF getPoint(){return _point;}

    /**
     * get the original temperature from IR camera.
     * If this temperature is illegal (see {@link #getJudgement()}),
     * the value is {@link ThermalConst#Thermal_Invalid_Temp}
     */
    public double getRawTemperature(){
        return _tempRaw;
    }

    /**get the temperature estimated by elo algorithm.
     * If this temperature is illegal (see {@link #getJudgement()}),
     * the value is {@link ThermalConst#Thermal_Invalid_Temp}
     */
    public double getArmTemperature(){
        return _tempArm;
    }

    /**
     * get the unit of the temperature.
     * @return 1)Thermal_Unit_Metric (defalut),
     *      2)Thermal_Unit_US
     */
    public int getUnitMode(){
        return _unit;
    }

    /**
     * get the judgement.
     * @return  1)Thermal_Judgement_Illegal_Temp: temperature of the point is not measurable;
     *          2)Thermal_Judgement_Beyond_Boundary: temperature beyond boundary;
     *          3)Thermal_Judgement_Normal: normal temperature;
     *          4)Thermal_Judgement_Fever : temperature >= fever threshold.
     */
    public int getJudgement(){
        return _judgement;
    }
}
