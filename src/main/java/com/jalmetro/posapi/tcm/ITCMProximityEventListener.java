/*
 * Callback that delivers a distance reading as an int.
 */
package com.jalmetro.posapi.tcm;

public interface ITCMProximityEventListener {
    public void onDistance(int distance);
}
