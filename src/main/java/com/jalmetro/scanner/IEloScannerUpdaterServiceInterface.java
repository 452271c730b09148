package com.jalmetro.scanner;

/**
 * <p>Update delegate interface and this will be used to handle scanner update service</p>
 */
public interface IEloScannerUpdaterServiceInterface {

    /**
     * <p>Update delegate start</p>
     */
    void onUpdateStart();

    /**
     * <p>Update delegate update</p>
     * @param progress update progress
     */
    void onUpdateProgress(int progress);

    /**
     * <p>Update delegate complete</p>
     * @param isSuccess updated data is success or not
     * @param detail more details
     */
    void onUpdateComplete(boolean isSuccess, String detail);
}
