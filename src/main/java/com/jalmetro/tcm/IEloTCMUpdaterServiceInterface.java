package com.jalmetro.tcm;

/**
 * The callback interface for indicating the update information.
 */
public interface IEloTCMUpdaterServiceInterface {
    /**
     * To notify that update started.
     */
    void onUpdateStart();

    /**
     * To notify update progress.
     *
     * @param percent The update progress, range 0-100.
     */
    void onUpdateProgress(int percent);

    /**
     * Callback for update, to indicate whether update was success.
     *
     * @param isSuccess Whether successfully updated.
     * @param message   message
     */
    void onUpdateComplete(boolean isSuccess, String message);
}
