/*
 * Declares one call that sends a light command string and reports success as a boolean.
 */
package com.jalmetro.posapi.light;

public interface ILightService {
    public boolean setLight(String command);
}
