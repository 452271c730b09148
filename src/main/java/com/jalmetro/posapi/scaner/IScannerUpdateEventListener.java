/*
 * Scanner firmware update callbacks: start, percent progress, and completion with a success flag
 * and a message.
 */
package com.jalmetro.posapi.scaner;

public interface IScannerUpdateEventListener {
    public void onUpdateStart();
    public void onUpdateProgress(int percent);
    public void onUpdateComplete(boolean isSuccess, String message);
}
