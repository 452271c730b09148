package com.jalmetro.thermallib;

/**
 * Reports firmware update progress; success arrives as true with 100, failure as false with the
 * last percent.
 */
public interface IUpdateCallback {
    /**
     * to hold the update process.
     * @param isSuccess    indicate whether update was successfully executed.
     * @param percent   if update succeed, indicate the update progress.<br/>
     *                  else indicate the the percent update was interrupted.
     */
    void onUpdate(boolean isSuccess, int percent);
}
