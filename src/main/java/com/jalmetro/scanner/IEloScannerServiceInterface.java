package com.jalmetro.scanner;

/**
 * <p>Scanner delegate interface</p>
 * <p>Any Class which implements IEloScannerServiceInterface interface will receive scanner action
 * and send those data back to activity</p>
 *
 */

public interface IEloScannerServiceInterface {

    /**
     * <p>Scanner service start</p>
     */
    void onScannerStart();
    /**
     * <p>Scanner service end</p>
     *
     * @param result scanner data
     */
    void onScannerEnd(String result);

    /**
     * <p>Scanner service event: body in</p>
     */
    void onBodyIn();
    /**
     * <p>Scanner service event: body out</p>
     */
    void onBodyOut();
    /**
     * <p>Scanner service event: use message</p>
     *
     *@param newMsg output msg
     */
    void onScannerMessage(String newMsg);

}
