/*
 * TCM firmware update callbacks: start, percent progress, and completion with a success flag and a
 * message.
 */
package com.jalmetro.posapi.tcm;

public interface ITCMUpdateEventListener {
    public void onUpdateStart();
    public void onUpdateProgress(int percent);
    public void onUpdateComplete(boolean isSuccess, String message);
}
