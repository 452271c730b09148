/*
 * Callback pair for body-in and body-out events, neither of which carries data.
 */
package com.jalmetro.posapi.scaner;

public interface IScanMotionEventListener {
    public void onBodyIn();
    public void onBodyOut();
}
